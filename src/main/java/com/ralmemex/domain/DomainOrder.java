package com.ralmemex.domain;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Internal class designed to handle sorting for fixed arrays
 * and DomainLists.
 *
 */
public final class DomainOrder {
        
    
    // ****************************************
    //              Ordering for Arrays

    /**
     * Order a fixed array.
     *
     * @param ref The reference that is the basis of the sort
     * @param classID The domain component that where the comp attribute is to be found... either a domain or a subject area
     * @param elementsToSort The number of array elements to sort
     * @param sortOrder The order to sort the arrays: true (ascending) or false (descending)
     */
    public static void simpleOrder
        (DomainReference ref, DomainComponent classID, int elementsToSort, boolean sortOrder)
    {
        // The sort is in place on the shared array, so the reference's cached value is refreshed
        // afterwards to whatever element now sits at its index.
        int index = ref.index;
        simpleOrder(ref.array, classID, index, elementsToSort, sortOrder);
        ref.value = ref.array[index];
    }

    /**
     * Order a fixed array.
     *
     * @param array The array to be sorted
     * @param classID The domain component that where the comp attribute is to be found... either a domain or a subject area
     * @param start The index into the array of where to start the sort
     * @param elementsToSort The number of array elements to sort
     * @param sortOrder The order to sort the arrays: true (ascending) or false (descending)
     */
    public static void simpleOrder
        (DomainVariable[] array, DomainComponent classID, int start, int elementsToSort, boolean sortOrder)
    {        
        if (sortOrder) {
            simpleSortForward(array, start, elementsToSort);
        } else {
            simpleSortReverse(array, start, elementsToSort);
        }
        // Every element's DVIndex is rewritten over the whole array, not just the sorted range, so
        // references built from an element afterwards find its new position.
        fixIndices(array);
    }
    
    private static void simpleSortForward(DomainVariable[] array, int start, int elementsToSort) {
        // The range is [start, start + elementsToSort); elementsToSort of 0 or 1 leaves the array
        // untouched.
        int end = start + elementsToSort;
        for (int i = start+1; i < end; i++)  {
            int j = i;
            DomainVariable current = array[i];
            // Insertion sort: strict greater-than means equal elements never pass each other, so
            // the order is stable.
            while ((j > start) && array[j-1].compareTo(current) > 0) {
                array[j] = array[j-1];
                j--;
            }
            array[j] = current;
        }
    }

    private static void simpleSortReverse(DomainVariable[] array, int start, int elementsToSort) {
        int end = start + elementsToSort;
        for (int i = start+1; i < end; i++)  {
            int j = i;
            DomainVariable current = array[i];
            // Descending counterpart: an element moves left only past strictly smaller ones, so
            // equal elements keep their original order.
            while ((j > start) && array[j-1].compareTo(current) < 0) {
                array[j] = array[j-1];
                j--;
            }
            array[j] = current;
        }
    }

    /**
     * Order a fixed array with comparison method.
     *
     * @param ref The reference that is the basis of the sort
     * @param classID The domain component that where the comp attribute is to be found... either a domain or a subject area
     * @param elementsToSort The number of array elements to sort
     * @param sortOrder The order to sort the arrays: true (ascending) or false (descending)
     * @param compare The method to use in comparing elements in the array
     */
    public static void complexOrder
        (DomainReference ref, DomainComponent classID, int elementsToSort, boolean sortOrder, Method compare)
    {        
        // The reference's index is both the sort start and the slot whose new occupant becomes
        // ref.value.
        int index = ref.index;
        complexOrder(ref.array, classID, index, elementsToSort, sortOrder, compare);
        ref.value = ref.array[index];
    }

    /**
     * Order a fixed array with comparison method.
     *
     * @param array The array to be sorted
     * @param classID The domain component that where the comp attribute is to be found... either a domain or a subject area
     * @param start The index into the array of where to start the sort
     * @param elementsToSort The number of array elements to sort
     * @param sortOrder The order to sort the arrays: true (ascending) or false (descending)
     * @param compare The method to use in comparing elements in the array
     */
    public static void complexOrder
        (DomainVariable[] array, DomainComponent classID, int start, int elementsToSort, boolean sortOrder, Method compare)
    {        
        if (sortOrder) {
            sortForward(array, classID, start, elementsToSort, compare);
        } else {
            sortReverse(array, classID, start, elementsToSort, compare);
        }
        // As in simpleOrder, DVIndex is renumbered for the whole array after the sort.
        fixIndices(array);
    }

    private static void sortForward
        (DomainVariable[] array, DomainComponent classID, int start, int elementsToSort, Method compare)
    {        
        int end = start + elementsToSort;

        try {
            for (int i = start+1; i < end; i++)  {
                int j = i;
                DomainVariable current = array[i];

                // The compare method is invoked on classID with (left, current) and must return an
                // Integer; a positive result moves current left.
                while ((j > start) && (
                        ((Integer)compare
                                .invoke(classID, new Object[]{array[j-1],current}))
                                .intValue() > 0))
                {
                    array[j] = array[j-1];
                    j--;
                }
                array[j] = current;
            }
        } catch(Exception e) {
            // Any failure while invoking or casting the comparator result is reported as one
            // DomainException, and the array may be left partly sorted.
            throw new DomainException("sortForward: Invalid compare routine in order statement");
        }
    }

    private static void sortReverse
        (DomainVariable[] array, DomainComponent classID, int start, int elementsToSort, Method compare)
    {        
        int end = start + elementsToSort;

        try {
            for (int i = start+1; i < end; i++)  {
                int j = i;
                DomainVariable current = array[i];

                // Reverse order moves current left while the comparator returns a negative value.
                while ((j > start) && (
                        ((Integer)compare
                                .invoke(classID, new Object[]{array[j-1],current}))
                                .intValue() < 0))
                {
                    array[j] = array[j-1];
                    j--;
                }
                array[j] = current;
            }
        } catch(IllegalArgumentException e)  {
            throw new DomainException("other");            
            
        } catch(Exception e)  {
            throw new DomainException("sortReverse: Invalid compare routine in order statement");
        }
    }
    
    // ****************************************
    //       Ordering of Lists and Code Queries

    /**
     * Internal method designed to order a code query
     *
     * @param l The list to order
     * @param classID The domain component that where the comp attribute is to be found... either a domain or a subject area
     * @param key The key identifying the comp attribute to be compared
     * @param sortOrder The sort order, true == ascending and false == descending
     * @param compare The method to use in comparing the elements, null if the compare is simple */
    public static void codeOrder(DomainCodeQuery l, DomainComponent classID, int key, boolean sortOrder, Method compare) {
        // An empty query does nothing; otherwise entries are detached, sorted in a local list and
        // relinked.
        if (l.count() != 0) {
            DomainList dest = l.getList();
            ArrayList<DomainListEntry> local = new ArrayList<DomainListEntry>(l.count());
            DomainListEntry e;
            // Each entry is removed from its list before sorting so that relinking never meets an
            // entry that is still attached.
            while ((e = l.next()) != null) {
                e.remove();
                local.add(e);
            }
            codeSort(local, classID, key, sortOrder, compare);
            // Entries are walked from last to first and each is inserted before the current head,
            // so the final list reads in sorted order from the front.
            for (int i = local.size() - 1; i >= 0; i--) {
                e = local.get(i);
                // Once the list is empty after the removals, the first entry has to be appended
                // because there is no head to insert before.
                if (dest.getFirst() != null) {
                    e.insert(dest.getFirst());
                } else {
                    dest.append(e);
                }
            }
        }
    }

    /**
     * Internal method designed to order a list
     *
     * @param l The list to order
     * @param classID The domain component that where the comp attribute is to be found... either a domain or a subject area
     * @param key The key identifying the comp attribute to be compared
     * @param sortOrder The sort order, true == ascending and false == descending
     * @param compare The method to use in comparing the elements, null if the compare is simple */
    public static void codeOrder(DomainList l, DomainComponent classID, int key, boolean sortOrder, Method compare) {
        if (l.count() != 0) {
            ArrayList<DomainListEntry> local = new ArrayList<DomainListEntry>(l.count());
            DomainListEntry e, next;
            // The next link is read before remove(), which unlinks the entry.
            for(e = l.getFirst(); e != null; e = next) {
                next = e.getNext();
                e.remove();
                local.add(e);
            }
            codeSort(local, classID, key, sortOrder, compare);
            // Appending in index order rebuilds the list in sorted order.
            for (int i = 0; i < local.size(); i++) {
                e = local.get(i);
                l.append(e);
            }
        }
    }
    
    /**
     * A null compare means each entry's attribute is compared with its own compareTo; otherwise
     * the supplied method is called.
     */
    private static void codeSort(ArrayList l, DomainComponent classID, int key, boolean sortOrder, Method compare) {
        if (compare != null) {
            if (sortOrder) {
                complexCodeSortForward(l, classID, key, compare);
            } else {
                complexCodeSortReverse(l, classID, key, compare);
            }
        } else {
            if (sortOrder) {
                simpleCodeSortForward(l, classID, key);
            } else {
                simpleCodeSortReverse(l, classID, key);
            }
        }
    }
    
    private static void simpleCodeSortForward(ArrayList l, DomainComponent classID, int key) {
        // The instrumented key is computed once per sort instead of once per comparison.
        Integer ikey = DomainListEntry.instrumentAttrKey(classID._classID, key);
        int listSize = l.size();
        // Starting at i = 0 is harmless, because the inner loop is guarded by j > 0.
        for (int i = 0; i < listSize; i++)  {
            int j = i;
            DomainListEntry current = (DomainListEntry)l.get(i);
            while ((j > 0) && (compareAttributes(classID, key, ikey, l.get(j-1), current) > 0)) {
                l.set(j, l.get(j-1));
                j--;
            }
            l.set(j, current);
        }
    }

    private static void simpleCodeSortReverse(ArrayList l, DomainComponent classID, int key) {
        Integer ikey = DomainListEntry.instrumentAttrKey(classID._classID, key);
        int listSize = l.size();
        for (int i = 0; i < listSize; i++)  {
            int j = i;
            DomainListEntry current = (DomainListEntry)l.get(i);
            while ((j > 0) && (compareAttributes(classID, key, ikey, l.get(j-1), current) < 0)) {
                l.set(j, l.get(j-1));
                j--;
            }
            l.set(j, current);
        }
    }

    /**
     * Both attributes must be DomainVariable instances; a different type throws ClassCastException
     * here.
     */
    private static int compareAttributes(DomainComponent comp, int key, Integer ikey, Object first, Object second) {
        DomainVariable firstValue = (DomainVariable)((DomainListEntry)first).getAttribute(comp, key, ikey, false);
        DomainVariable secondValue = (DomainVariable)((DomainListEntry)second).getAttribute(comp, key, ikey, false);
        return firstValue.compareTo(secondValue);
    }

    private static void complexCodeSortForward(ArrayList l, DomainComponent classID, int key, Method compare) {
        int listSize = l.size();
        try {
            for (int i = 0; i < listSize; i++)  {
                int j = i;
                DomainListEntry current = (DomainListEntry)l.get(i);
                // The comparator receives the two entries' attribute values, not the entries
                // themselves.
                while ((j > 0) && (
                        ((Integer)compare
                                .invoke(classID, new Object[]{
                                        ((DomainListEntry)l.get(j-1))
                                        .getAttribute(classID, key, false)
                                        ,current.getAttribute(classID, key, false)
                                })).intValue() > 0))
                {
                    l.set(j, l.get(j-1));
                    j--;
                }
                l.set(j, current);
            }
        } catch(Exception e) {
            throw new DomainException
                    ("complexCodeSortForward: Invalid compare routine in order statement");
        }
    }

    private static void complexCodeSortReverse(ArrayList l, DomainComponent classID, int key, Method compare) {
        int listSize = l.size();
        try {
            for (int i = 0; i < listSize; i++)  {
                int j = i;
                DomainListEntry current = (DomainListEntry)l.get(i);
                while ((j > 0) && (
                                   ((Integer)compare
                                   .invoke(classID, new Object[]{
                                       ((DomainListEntry)l.get(j-1))
                                       .getAttribute(classID, key, false)
                                       ,current.getAttribute(classID, key, false)
                                   })).intValue() < 0))
                {
                    l.set(j, l.get(j-1));
                    j--;
                }
                l.set(j, current);
            }
        } catch(Exception e) {
            throw new DomainException
                    ("complexCodeSortReverse: Invalid compare routine in order statement");
        }
    }

    // ****************************************

    private static void fixIndices(DomainVariable[] array) {
        // Covers the full array length, so every element must be non-null.
        int length = array.length;
        for (int i = 0; i < length; i++) {
            array[i].DVIndex = i;
        }
    }
    
}
