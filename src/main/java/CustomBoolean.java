/*************************************************************************************/
/* This is a simple datastructure class to contain a boolean. This is used           */
/* to pass by reference.                                                             */
/*************************************************************************************/

public class CustomBoolean {

	private boolean isValidArea;
	
	/**
	 * Starts true, so a callee that never clears it leaves the area counted as valid.
	 */
	public CustomBoolean() {
		isValidArea=true;
	}
	
	public boolean isValidArea() {
		return isValidArea;
	}

	public void setValidArea(boolean isValidArea) {
		this.isValidArea = isValidArea;
	}

}
