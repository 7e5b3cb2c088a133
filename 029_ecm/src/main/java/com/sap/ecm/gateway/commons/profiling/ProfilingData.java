/*
 * A single timestamped profiling message that sits in a tree under a parent event; its message is
 * a format pattern expanded with its data only when the log text is built.
 */
package com.sap.ecm.gateway.commons.profiling;

public class ProfilingData {
  private long startTimestamp;
  private ProfilingEvent parent;
  private String msg;
  private Object[] data;

  public ProfilingData(ProfilingEvent parent, String msg, Object... data) {
    this.parent = parent;
    this.msg = msg;
    this.data = data;
    startTimestamp = System.currentTimeMillis();
  }

  public ProfilingEvent getParent() {
    return parent;
  }

  public long getStartTimeStamp() {
    return startTimestamp;
  }

  /**
   * The level is not used here; the caller writes the indentation through pad before calling this.
   */
  public void addToLogString(StringBuilder sb, int level) {
    sb.append(String.format(msg, data));
    sb.append('\n');
  }

  /**
   * Appends two spaces per level, e.g. level 2 gives four spaces.
   */
  protected void pad(StringBuilder sb, int level) {
    for (int i = 0; i < level; i++) {
      sb.append("  ");
    }
  }

}
