// Stand-in for the vendor reader library (IDA_JNILayer and its types): see README.md.
public enum IDA_Result {
	IDA_RESULT_SUCCESS,
	IDA_RESULT_FAILED,
	IDA_RESULT_NO_LUT,
	IDA_RESULT_UNSUPPORTED_OPERATION
}
