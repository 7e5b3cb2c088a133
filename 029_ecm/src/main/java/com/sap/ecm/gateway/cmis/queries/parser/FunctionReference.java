package com.sap.ecm.gateway.cmis.queries.parser;

import org.apache.chemistry.opencmis.server.support.query.ColumnReference;

/**
 * <p style="color:orange">
Extends {@link org.apache.chemistry.opencmis.server.support.query.FunctionReference FunctionReference} 
to access functions and parameters 
</p>
 */
public class FunctionReference extends org.apache.chemistry.opencmis.server.support.query.FunctionReference {

	/**
	 * Enum of ECM specific functions.
	 */
	public static enum EcmQlFunction  	{ 
		/**
		 * Counts the objects
		 */
		COUNT,
	    /** 
	     * Sum over a property
	     */
	    SUM
	}
	
	/**
	 * Null when the instance was built from a standard CMIS function; in that case getName and
	 * toString fall back to the superclass.
	 */
	private final EcmQlFunction function;
	private final ColumnReference parameter;
	
    /**
     * setup
     */
    public FunctionReference(CmisQlFunction function) {
    	super(function);
    	this.function = null;
    	this.parameter = null;
    }

	/**
     * setup
     */
    public FunctionReference(EcmQlFunction function) {
    	this(function, (ColumnReference) null);
    }

	/**
     * setup
     */
    public FunctionReference(EcmQlFunction function, ColumnReference parameter) {
    	// The superclass gets no CMIS function here; only the ECM function identifies what this
    	// reference stands for.
    	super(null);
    	this.function = function;
    	this.parameter = parameter;
    }

    /**
     * Returns the ECM function
     */
   public EcmQlFunction getEcmFunction() {
        return function;
    }

    /**
     * Returns the parameter of the function (e.g. name of column if SUM)
     */
    public ColumnReference getParameter() {
        return parameter;
    }
    
    @Override
    public String toString() {
    	if (function == null) {
    		return super.toString();
    	}
    	
    	if (parameter == null) {
    		return new StringBuilder("FunctionReference(").append(function.toString()).append(")").toString();
    	}
    	
        return new StringBuilder("FunctionReference(").append(function.toString()).append("(").
        		append(parameter.toString()).append("))").toString();
    }
    
    @Override
    public String getName() {
    	if (function == null) {
    		return super.getName();
    	}
    	
    	return function.toString();
    }
}
