/**************************************************************************/
/* This is a simple datastructure class to contain the AxisChannel Info.  */
/**************************************************************************/
public class AxisChannelStuct {
	public IDA_AXIS_INFO[] axes;
	public String channelId;

	/**
	 * Pairs the axes with the channel id that together pick one plane's image.
	 */
	public AxisChannelStuct(IDA_AXIS_INFO[] axes, String channelId) {
		this.axes = axes;
		this.channelId = channelId;
	}
}
