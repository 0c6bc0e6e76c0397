package in.opinionated.app.pojo;

/**
 * One past coupon, as CreateViewCouponActivity reads it from "oldcoupons" and PastCouponAdapter shows it.
 */
public final class Coupon {
    public String mName;
    public String pin;
    public String valid;
    public String dates;
    public String status;
    public String url;
    public String code;
    public String messageType;
}
