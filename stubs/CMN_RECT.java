// Stand-in for the vendor reader library (IDA_JNILayer and its types): see README.md.
public class CMN_RECT {
	public long x;
	public long y;
	public long width;
	public long height;
}
