// Stand-in for the vendor reader library (IDA_JNILayer and its types): see README.md.
public class CMN_VERSION_INFO {
	public CMN_VERSION base;
	public CMN_VERSION product;
}
