package chiu.hyatt.diningofferstw.face;

public interface OnRequest {
    void onRequested(String file, String content);

    String name = "name";
}
