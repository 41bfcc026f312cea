/*
 * Jackson-bound record of one campaign read from JSON. It holds numeric IDs and counters, text for
 * title, deals, content, notice, card, URL, dates and store details, and a nested list of
 * ItemCampaignRecommend entries read from the Recommends array.
 */
package chiu.hyatt.diningofferstw.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * Unknown keys are ignored while reading. On writing, null fields are dropped and the listed keys
 * come first in the given order; Notice is not listed, so it is written after them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "ID",
        "IDStore",
        "IDCompany",
        "Views",
        "Sort",
        "Title",
        "Deals",
        "Content",
        "Card",
        "URL",
        "Sdate",
        "Edate",
        "CName",
        "STel",
        "SAddress",
        "SName",
        "SDescription",
        "Recommends"
})
public class ItemCampaign {
    // Numeric keys use Integer, so a missing or null value stays null rather than becoming zero;
    // check before unboxing.
    @JsonProperty("ID")
    public Integer id;
    @JsonProperty("IDStore")
    public Integer idStore;
    @JsonProperty("IDCompany")
    public Integer idCompany;
    @JsonProperty("Views")
    public Integer views;
    @JsonProperty("Sort")
    public Integer sort;
    @JsonProperty("Title")
    public String title;
    @JsonProperty("Deals")
    public String deals;
    @JsonProperty("Content")
    public String content;
    @JsonProperty("Notice")
    public String notice;
    @JsonProperty("Card")
    public String card;
    @JsonProperty("URL")
    public String url;
    // Sdate and Edate stay raw strings, and no date parsing happens here.
    @JsonProperty("Sdate")
    public String sdate;
    @JsonProperty("Edate")
    public String edate;
    @JsonProperty("CName")
    public String cName;
    @JsonProperty("STel")
    public String sTel;
    @JsonProperty("SAddress")
    public String sAddress;
    @JsonProperty("SName")
    public String sName;
    @JsonProperty("SDescription")
    public String sDescription;
    // Stays null when the Recommends key is absent, so callers must check before iterating.
    @JsonProperty("Recommends")
    public List<ItemCampaignRecommend> listRecommend = null;
}
