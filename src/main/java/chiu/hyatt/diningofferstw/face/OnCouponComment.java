package chiu.hyatt.diningofferstw.face;

public interface OnCouponComment {
    void onCommented(int indexCoupon, String indexComment, String type);
}
