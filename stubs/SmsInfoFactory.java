/**
 * 短信计费SDK的替身:按游戏号、渠道号和资费算出计费信息.
 * 真正的SDK向计费服务商的服务器查询,这里不联网,也没有免费短信.
 */
public final class SmsInfoFactory
{
	/** 每条收费短信的单价(元) */
	private static final int	UNIT_PRICE	= 1;

	/** 得到计费信息,activity为本次资费(元) */
	public static SmsInfo create(String gameId, String channelId, Object user, Object context, String activity)
	{
		SmsInfo info = new SmsInfo();
		info.unitPrice = UNIT_PRICE;
		info.feeCount = Integer.parseInt(activity) / UNIT_PRICE;
		info.feeNumber = "1066" + gameId + channelId;
		info.feeContent = gameId + channelId + activity;
		info.feeTitle = "本次资费" + activity + "元。";
		return info;
	}
}
