/*
 * Jackson-bound entry of the RefuseReasons list in ItemRefuse, holding three strings read from the
 * single-letter keys T, C and R.
 */
package chiu.hyatt.diningofferstw.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Unknown keys are ignored on reading, and null fields are omitted on writing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "T",
        "C",
        "R",
        "Titles"
})
public class ItemRefuseReason {
    @JsonProperty("T")
    public String t;
    @JsonProperty("C")
    public String c;
    @JsonProperty("R")
    public String r;
}
