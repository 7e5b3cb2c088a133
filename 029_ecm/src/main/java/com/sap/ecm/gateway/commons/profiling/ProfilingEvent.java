/*
 * A profiling node with an end time and ordered children, built by nesting child events and plain
 * messages and then rendered recursively as an indented tree with its duration and start time.
 */
package com.sap.ecm.gateway.commons.profiling;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ProfilingEvent extends ProfilingData {
  private static final SimpleDateFormat sdf = new SimpleDateFormat("[HH:mm:ss.SSS]");

  private long endTimestamp;
  private List<ProfilingData> children = new LinkedList<ProfilingData>();

  public ProfilingEvent(ProfilingEvent parent, String action, Object... data) {
    super(parent, action, data);
  }

  public ProfilingEvent createChildEvent(String action, Object... data) {
    ProfilingEvent event = new ProfilingEvent(this, action, data);
    children.add(event);
    return event;
  }

  public void profile(String msg, Object... data) {
    children.add(new ProfilingData(this, msg, data));
  }

  /**
   * Must be called before rendering; otherwise the end time stays 0 and the printed duration is
   * negative.
   */
  public void finish() {
    endTimestamp = System.currentTimeMillis();
  }

  public long getEndTimeStamp() {
    return endTimestamp;
  }

  @Override
  public void addToLogString(StringBuilder sb, int level) {
    String date = sdf.format(new Date(getStartTimeStamp()));
    // E.g. an event started at 10:00:00.100 and finished 250 ms later prints "+ <250 ms
    // ([10:00:00.100])> " before its message.
    sb.append("+ <").append(getEndTimeStamp() - getStartTimeStamp()).append(" ms (").append(date).append(")> ");
    super.addToLogString(sb, level);
    // Each child is indented one level deeper than this event, and nested events repeat this, so
    // each nesting adds two spaces.
    for (ProfilingData child : children) {
      pad(sb, level + 1);
      child.addToLogString(sb, level + 1);
    }
  }
}
