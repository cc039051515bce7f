// Stand-in for the vendor reader library (IDA_JNILayer and its types): see README.md.
public class Value {
	public int nInteger;
	public double dDouble;
	public String szString;
	public IDA_POINT point;
}
