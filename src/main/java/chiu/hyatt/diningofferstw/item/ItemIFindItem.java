/*
 * Jackson-bound product entry from an items list. It holds an index and the current, off and
 * pre-special prices as Integer, plus name, store, page URL, picture URL, a special ratio and a
 * start date as strings.
 */
package chiu.hyatt.diningofferstw.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "index",
        "price",
        "off_price",
        "price_before_special_off",
        "name",
        "store",
        "url",
        "pic_url",
        "special_ratio",
        "start_date"
})
public class ItemIFindItem {
    @JsonProperty("index")
    public Integer index;
    // Prices are boxed, so a missing price is null, not zero.
    @JsonProperty("price")
    public Integer price;
    // The Java names reorder the JSON words (off_price becomes priceOff, pic_url becomes urlPic),
    // so search by the JSON key when tracing a field.
    @JsonProperty("off_price")
    public Integer priceOff;
    @JsonProperty("price_before_special_off")
    public Integer priceBeforeSpecialOff;
    @JsonProperty("name")
    public String name;
    @JsonProperty("store")
    public String store;
    @JsonProperty("url")
    public String url;
    @JsonProperty("pic_url")
    public String urlPic;
    // special_ratio is kept as a string, and no numeric parsing happens here.
    @JsonProperty("special_ratio")
    public String ratioSpecial;
    @JsonProperty("start_date")
    public String dateStart;
}
