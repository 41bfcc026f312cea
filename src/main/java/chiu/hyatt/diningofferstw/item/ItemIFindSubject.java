/*
 * Jackson-bound subject entry with id, name and count read from subject_id, subject_name and
 * count; ItemIFindCategory holds a list of these.
 */
package chiu.hyatt.diningofferstw.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "subject_id",
        "subject_name",
        "count"
})
public class ItemIFindSubject {
    @JsonProperty("subject_id")
    public String id;
    @JsonProperty("subject_name")
    public String name;
    // Boxed, so a missing count stays null.
    @JsonProperty("count")
    public Integer count;
}
