/*
 * Snapshot of one read-statistics period: the constructor derives every figure once from the raw
 * counts, per-account reads and CPU usage, and the getters only return them. Mean reads per
 * account, throughput and median CPU usage per core are computed first. The targets scale the
 * measured values by the ratio of the configured CPU border per core to the measured usage per
 * core. BorderData carries the border evaluation that chooses how the throughput target is set.
 * The no-argument constructor leaves the counts at zero, the per-account map empty, and borderData
 * and accountIdsMap null.
 */
package com.sap.ecm.gateway.commons.resourcecontrol;

import com.sap.ecm.gateway.commands.EcmCommandInterpreter;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.chemistry.opencmis.commons.spi.Holder;

public class ReadStatistics {
    private long                   startReadsBefore                  = 0l;
    /**
     * In an instance built with the no-argument constructor this holds the creation time, while
     * duration stays 0.
     */
    private long                   endReadsBefore                    = System.currentTimeMillis();
    private long                   duration                          = 0l;
    private long                   allReadsBefore                    = 0l;
    private long                   maxReadsBefore                    = 0l;
    private double                 meanReadsPerAccount               = 0;
    private double                 targetMeanReadsPerAccount         = 0;
    private HashMap<String,Holder<Long>> readsAccountsBefore         = new HashMap<String,Holder<Long>>();
    private long                   cpuUsage                          = 0l;
    private long                   cpuUsageMedian                    = 0l;
    private long                   numOfCpus                         = 0l;
    private double                 cpuUsageMedianPerCore             = 0;
    /**
     * Absolute distance in percent between the configured border and the measured usage per core;
     * the direction is not kept.
     */
    private double				   positiveAdaptionPercentage		 = 0.0;
    private double				   throughput				         = 0.0;
    private double				   targetThroughput				     = 0.0;

    private BorderData             borderData                        = null;
    /**
     * Package-visible and passed through unchanged from the constructor.
     */
    HashMap<String,HashSet<String>> accountIdsMap                    = null;

    /**
     * result may be null; only Boolean.FALSE selects the fixed 10% throughput target, and both
     * null and TRUE use CPU scaling.
     */
    public static class BorderData {
        private Boolean result            = null;
        private boolean isOverCpuBorder   = false;
        private boolean isBelowCpuBorder  = false;
        private boolean isBelowReadBorder = false;

        public BorderData(Boolean result, boolean isOverCpuBorder, boolean isBelowCpuBorder, boolean isBelowReadBorder) {
            this.result = result;
            this.isOverCpuBorder = isOverCpuBorder;
            this.isBelowCpuBorder = isBelowCpuBorder;
            this.isBelowReadBorder = isBelowReadBorder;
        }

		public Boolean getResult() {
			return result;
		}

		public boolean isOverCpuBorder() {
			return isOverCpuBorder;
		}

		public boolean isBelowCpuBorder() {
			return isBelowCpuBorder;
		}

		public boolean isBelowReadBorder() {
			return isBelowReadBorder;
		}

		@Override
		public String toString() {
			return "BorderData [result=" + result + ", isOverCpuBorder=" + isOverCpuBorder + ", isBelowCpuBorder="
					+ isBelowCpuBorder + ", isBelowReadBorder=" + isBelowReadBorder + "]";
		}
    }

    /**
     * Example: 60000 reads from 3 accounts over 60000 ms, median usage 180 on 4 CPUs, default
     * border 60. Usage per core is 45 and the mean is 20000. The target mean is 20000*60/45, about
     * 26667. Throughput is 1.0 and the CPU-scaled target about 1.333. The adaption percentage is
     * 100*60/45-100, about 33.3.
     */
    public ReadStatistics(long startReadsBefore, long endReadsBefore, long allReadsBefore,
            long maxReadsBefore, HashMap<String,Holder<Long>> readsAccountsBefore,
            long cpuUsage,
            long cpuUsageMedian,
            long numOfCpus,
            BorderData borderData,
            HashMap<String,HashSet<String>> accountIdsMap,
            EcmCommandInterpreter intr) {

        this.startReadsBefore = startReadsBefore;
        this.endReadsBefore = endReadsBefore;
        // A zero or negative duration leaves throughput at 0 and, in toString, skips the
        // per-account lines.
        this.duration = this.endReadsBefore - this.startReadsBefore;
        this.allReadsBefore = allReadsBefore;
        this.maxReadsBefore = maxReadsBefore;
        this.readsAccountsBefore = readsAccountsBefore;
        // An empty map leaves the mean at 0 instead of dividing by zero; the map must not be null
        // because size() is called on it.
        if( readsAccountsBefore.size() > 0 ) {
            this.meanReadsPerAccount = (double) allReadsBefore / (double) readsAccountsBefore.size();
        }

        this.cpuUsage = cpuUsage;
        this.cpuUsageMedian = cpuUsageMedian;
        this.numOfCpus = numOfCpus;
        this.borderData = borderData;
        this.cpuUsageMedianPerCore = (double) cpuUsageMedian / (double) numOfCpus;
        // Capped just below 100, so a median of 450 on 4 CPUs (112.5 per core) is treated as 99.9.
        if( this.cpuUsageMedianPerCore >= 100.0 ) {
            this.cpuUsageMedianPerCore = 99.9;
        }

        // Zero measured usage leaves the target mean at 0.
        if( cpuUsageMedianPerCore > 0){
            this.targetMeanReadsPerAccount = this.meanReadsPerAccount * (double) ReadContentParameter.getCpuUsageBorderPerCore() / cpuUsageMedianPerCore;
        }

        if( this.duration > 0l ) {
            this.throughput = (double) allReadsBefore / (double)duration;
        }

        // With no BorderData, targetThroughput stays 0.
        if( borderData != null ) {
            if( Boolean.FALSE.equals(borderData.getResult()) ) {
                this.targetThroughput = throughput*1.1;
            } else {
                if( cpuUsageMedianPerCore > 0.0 ) {
                    this.targetThroughput =  throughput * (double) ReadContentParameter.getCpuUsageBorderPerCore() / cpuUsageMedianPerCore;
                }
            }
        }

        if( cpuUsageMedianPerCore > 0.0 ) {
            // Example: 75 per core with border 60 gives 100*60/75-100 = -20, which becomes 20.
            // Measurements above and below the border therefore give the same sign.
            this.positiveAdaptionPercentage = 100.0 * (double) ReadContentParameter.getCpuUsageBorderPerCore() / cpuUsageMedianPerCore - 100.0;
            if( this.positiveAdaptionPercentage < 0.0 ) {
                this.positiveAdaptionPercentage = this.positiveAdaptionPercentage * -1.0;
            }
        }

        this.accountIdsMap = accountIdsMap;
    }

    public ReadStatistics() {
    }

    public long getAllReadsBefore() {
        return this.allReadsBefore;
    }

    public HashMap<String,Holder<Long>> getReadsAccountsBefore() {
        return readsAccountsBefore;
    }

    public long getMaxReadsBefore() {
        return this.maxReadsBefore;
    }

    public BorderData getBorderData() {
        return borderData;
    }

	@Override
	public String toString() {
		// Per-account throughput uses long division, so 30000 reads over 60000 ms prints 0. Each
		// Holder must hold a non-null value.
		StringBuffer addMessage = new StringBuffer();
		if( duration > 0l ) {
			for(String key : readsAccountsBefore.keySet() ) {
				Holder<Long> holder = readsAccountsBefore.get(key);
				addMessage.append("\n throughput-" + key + "=" + (holder.getValue().longValue() / duration));
			}
		}

		return "ReadStatistics [startReadsBefore=" + startReadsBefore + ", endReadsBefore=" + endReadsBefore
				+ ", duration=" + duration + ", allReadsBefore=" + allReadsBefore + ", maxReadsBefore="
				+ maxReadsBefore + ", meanReadsPerAccount=" + meanReadsPerAccount + ", targetMeanReadsPerAccount="
				+ targetMeanReadsPerAccount + ", positiveAdaptionPercentage="
				+ positiveAdaptionPercentage + ", \nreadsAccountsBefore="
				+ readsAccountsBefore + ", \ncpuUsageMedian=" + cpuUsageMedian + ", cpuUsage=" + cpuUsage
				+ ", numOfCpus=" + numOfCpus + ", cpuUsageMedianPerCore=" + cpuUsageMedianPerCore + ", borderData="
				+ borderData + ", \naccountIdsMap=" + accountIdsMap + ", \ntargetThroughput=" + targetThroughput + ", throughput=" + throughput + addMessage + "]";
	}

	public double getCpuUsageMedianPerCore() {
		return cpuUsageMedianPerCore;
	}

	public long getDuration() {
		return duration;
	}

	public double getMeanReadsPerAccount() {
		return meanReadsPerAccount;
	}

	public double getTargetMeanReadsPerAccount() {
		return targetMeanReadsPerAccount;
	}

	public double getThroughput() {
		return throughput;
	}

	public double getTargetThroughput() {
		return targetThroughput;
	}


	public double getPositiveAdaptionPercentage() {
		return positiveAdaptionPercentage;
	}

	public HashMap<String,HashSet<String>> getAccountIdsMap() {
		return accountIdsMap;
	}

}
