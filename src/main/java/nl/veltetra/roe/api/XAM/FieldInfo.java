/*
 * Holds a field name and a question id, and returns the field name with its instance placeholder
 * filled in from the instance number.
 */
package nl.veltetra.roe.api.XAM;

public class FieldInfo {

	@Override
	public String toString() {
		return "FieldInfo [iField=" + iField + ", iQuestionId=" + iQuestionId + "]";
	}

	private int iInstanceNr = 0; 
	
	public void setInstanceNr(int pInstanceNr) {
		iInstanceNr = pInstanceNr;
	}
	
	public String getField() {
		// Every "N0_" is replaced, e.g. "N0_street" with instance 2 gives "N2_street"; the default
		// instance 0 leaves the name unchanged.
		return iField.replaceAll("N0_", "N" + iInstanceNr + "_");
	}

	public void setField(String pField) {
		iField = pField;
	}

	public int getQuestionId() {
		return iQuestionId;
	}

	public void setQuestionId(int pQuestionId) {
		iQuestionId = pQuestionId;
	}

	public FieldInfo(String pField, int pQuestionId) {
		iField = pField;
		iQuestionId = pQuestionId;
	}
	private String iField = null;
	private int iQuestionId;
}
