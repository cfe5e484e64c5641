/*
 * Holds one growing list of replace materials. clone gives a copy with its own list that holds the
 * same ReplaceMaterialStruct objects, so adding to or removing from one list leaves the other
 * alone.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The materials that may replace each other for a requirement, in replace priority order. */
public class ReplaceStruct implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private ArrayList<ReplaceMaterialStruct> replaceMs = new ArrayList<>();

    public List<ReplaceMaterialStruct> getReplaceMs() {
        return replaceMs;
    }

    @Override
    public ReplaceStruct clone() {
        ReplaceStruct copy = new ReplaceStruct();
        copy.replaceMs = new ArrayList<>(replaceMs);
        return copy;
    }

    @Override
    public String toString() {
        // Shows only the material of each entry, for example ReplaceStruct[m1, m2].
        List<String> ms = new ArrayList<>();
        for (ReplaceMaterialStruct m : replaceMs) {
            ms.add(m.getMaterial());
        }
        return "ReplaceStruct" + ms;
    }
}
