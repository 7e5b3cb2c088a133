package com.sap.ecm.gateway.hana;

/**
 * Fixed switches that other code consults to choose between two behaviours; each method returns a
 * constant, so changing a return value changes that behaviour everywhere it is checked.
 */
public class Workarounds {

  public static boolean ngpEcm317Closed() {
    return true;
  }

  public static boolean ngpEcm322Closed() {
    return false;
  }

  public static boolean ngpEcm323Closed() {
    return false;
  }

  public static boolean ngpEcm349Closed() {
    return false;
  }

  public static boolean ngpEcm370Closed() {
    return false;
  }
  
  public static boolean ngpEcm371Closed() {
    return false;
  }
  
  public static boolean ngpEcm375Closed() {
    return false;
  }

  public static boolean ngpEcm376Closed() {
    return false;
  }

  public static boolean useHierarchicalView() {
	  return true;
  }

}
