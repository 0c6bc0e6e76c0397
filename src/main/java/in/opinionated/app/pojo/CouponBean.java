/*
 * Plain data holder for a coupon; CouponAdapter treats enabledFlag "1" as enabled.
 */
package in.opinionated.app.pojo;

public final class CouponBean {
    public boolean hasOption;
    public String imageUrl;
    public String mName;
    public boolean selected;

	public String descriptionHtml;
	public String code;

	public String status;
    /**
     * Must be non-null when bound, since the adapter calls equalsIgnoreCase on it.
     */
    public String enabledFlag;

	public String detail;

}
