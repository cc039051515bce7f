// Stand-in for the vendor reader library (IDA_JNILayer and its types): see README.md.
public class IDA_AXIS_INFO {
	public IDA_AxisType nType;
	public int nNumber;
}
