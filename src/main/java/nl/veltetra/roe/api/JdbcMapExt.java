/*
 * Adds getters to JdbcMap that return null for a null column value and otherwise cast the stored
 * object to Integer or Double.
 */
package nl.veltetra.roe.api;

import nl.knowledgeplaza.util.JdbcUtil;

/**
 * Extension to JdbcMap
 *
 */
public class JdbcMapExt extends JdbcUtil.JdbcMap {
	
    
    public Integer getInteger(final String pName) {
    	if (this.getObject(pName) == null) return null; else
        return (Integer) this.getObject(pName);
    }

    public Double getDoubleObj(final String pName) {
    	if (this.getObject(pName) == null) return null; else
        return (Double)this.getObject(pName);
    }
	
    
}
