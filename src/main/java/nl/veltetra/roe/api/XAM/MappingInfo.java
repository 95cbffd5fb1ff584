/*
 * Groups one or more FieldInfo entries with an optional glue field, which stays null when the
 * one-argument constructor is used.
 */
package nl.veltetra.roe.api.XAM;

import java.util.ArrayList;
import java.util.List;

public class MappingInfo {

	
	private List<FieldInfo> iFields = new ArrayList<FieldInfo>();
	private FieldInfo iGlueField = null; 
	
	public MappingInfo(FieldInfo pVal) {
		iFields.add(pVal);
	}

	public MappingInfo(FieldInfo pVal, FieldInfo pGlueField) {
		iFields.add(pVal);
		iGlueField = pGlueField; 
	}
	
	public FieldInfo getGlueField() {
		return iGlueField;
	}
	public void addFieldInfo(FieldInfo pVal) {
		iFields.add(pVal);
	}

	
	/**
	 * The live list is returned, so changes made by callers affect this mapping.
	 */
	public List<FieldInfo> getFields() {
		return iFields;
	}
}
