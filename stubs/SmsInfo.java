/**
 * 短信计费SDK的替身:计费信息.
 * 真正的SDK由计费服务商提供,这里拿不到,只保留商城读取的字段.
 */
public final class SmsInfo
{
	/** 免费短信的号码和内容,没有免费短信时为null */
	public String	freeNumber;
	public String	freeContent;
	/** 收费短信的号码和内容 */
	public String	feeNumber;
	public String	feeContent;
	/** 计费提示语 */
	public String	feeTitle;
	/** 收费短信条数 */
	public int		feeCount;
	/** 每条收费短信的单价(元) */
	public int		unitPrice;
}
