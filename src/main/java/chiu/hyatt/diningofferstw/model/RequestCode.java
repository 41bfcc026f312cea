/*
 * Four distinct integer codes, 1011 to 1014, one for each edit action.
 */
package chiu.hyatt.diningofferstw.model;

public class RequestCode {
    public static final int EDIT_CONTENT = 1011;
    public static final int EDIT_AREA = 1012;
    public static final int EDIT_TYPE = 1013;
    public static final int EDIT_PHOTO = 1014;
}
