// Stand-in for the vendor reader library (IDA_JNILayer and its types): see README.md.
public enum IDA_AxisType {
	IDA_AT_LAMBDA,
	IDA_AT_TIME,
	IDA_AT_Z
}
