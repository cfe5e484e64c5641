package kd.mmc.mrp.integrate.entity;

import java.util.Set;

/** The requirement model of the run: the planned order entity to output, and how requirements match supplies. */
public class RequireDataModel {
    private final String outputType;
    private final boolean byFlex;
    private final boolean nullValueMatch;
    private final Set<String> matchFields;

    public RequireDataModel(String outputType, boolean byFlex, boolean nullValueMatch, Set<String> matchFields) {
        this.outputType = outputType;
        this.byFlex = byFlex;
        this.nullValueMatch = nullValueMatch;
        this.matchFields = matchFields;
    }

    /** The entity that planned orders are saved as (and cleared from). */
    public String getOutputType() {
        return outputType;
    }

    public boolean isByFlex() {
        return byFlex;
    }

    /** Whether a supply with an empty match value matches any requirement. */
    public boolean r2sHavSNullValueMatch() {
        return nullValueMatch;
    }

    /** The columns whose values a supply must share with the requirement it meets. */
    public Set<String> getMatchFields() {
        return matchFields;
    }
}
