/*
 * Combines several radio comparators into one: each pair is tried against the comparators in the
 * order given to the constructor, and the first non-zero answer decides the result.
 */
package com.ralsaren.bluetooth.messenger.model.comparators;

import com.ralsaren.bluetooth.messenger.model.dao.Radio;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class RadioListChainedComparator implements Comparator<Radio> {
    private List<Comparator<Radio>> comparatorList;
    @SafeVarargs
    public RadioListChainedComparator(Comparator<Radio> ... comparators){
        comparatorList = Arrays.asList(comparators);
    }

    @Override
    public int compare(Radio lhs, Radio rhs) {
        // Later comparators only break ties left by earlier ones; with no comparators, or when all
        // of them tie, every pair compares equal.
        for(Comparator<Radio> comparator:comparatorList){
            int result = comparator.compare(lhs, rhs);
            if(result != 0){
                return result;
            }
        }
        return 0;
    }
}
