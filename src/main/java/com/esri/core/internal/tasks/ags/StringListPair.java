/*
 * Bundles two string lists into one value. The constructor stores the references it receives, and
 * the getters return them unchanged.
 */
package com.esri.core.internal.tasks.ags;

import java.util.List;

public class StringListPair
{
    private List<String> first;
    private List<String> second;

    public StringListPair(List<String> first, List<String> second)
    {
        this.first = first;
        this.second = second;
    }

    public List<String> getFirst()
    {
        return first;
    }

    public List<String> getSecond()
    {
        return second;
    }
}
