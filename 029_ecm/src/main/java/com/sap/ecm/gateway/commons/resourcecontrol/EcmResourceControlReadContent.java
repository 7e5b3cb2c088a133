/*
 * Throttles content reads per account by sleeping after each read, for a length proportional to a
 * delay factor that adapts to load. delayReads records the read in the shared statistics, then
 * asks getAccountDelayFactor for the account's factor and finally delay for the sleep. Factors are
 * cached per account for one statistics period. When ReadStatisticsControler hands back a new
 * statistics object, the cache rotates, and each account's next factor is derived from its
 * previous one through variant1 or variant2. The percentage helpers at the end turn a target
 * throughput reduction into a per-read delay.
 */
package com.sap.ecm.gateway.commons.resourcecontrol;

import com.sap.ecm.gateway.commands.EcmCommandInterpreter;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

public class EcmResourceControlReadContent {

	private static Logger logger = Logger.getLogger(EcmResourceControlReadContent.class);

	/**
	 * Statistics object of the current period, compared by reference to detect a period change; it
	 * starts as a fresh instance so the first object from the controller differs and causes a
	 * rotation.
	 */
	private static ReadStatistics readsStatistics = new ReadStatistics();
	/**
	 * Factors of the period just ended; every computation for a new period starts from these old
	 * values.
	 */
	private static HashMap<String, Double> accountDelayFactorMapOld = new HashMap<>();
	/**
	 * Cache of the current period's factors, filled lazily once per account; replaced by an empty
	 * map on each rotation.
	 */
	private static HashMap<String, Double> accountDelayFactorMap = new HashMap<>();
	/**
	 * Guards readsStatistics and both factor maps so that rotation and lookup happen as one step.
	 */
	private static Object syncObject = new Object();

	/**
	 * Counts a single unit read; a value of -1 is skipped, so nothing is recorded or delayed for
	 * it.
	 */
	public static void delayRead(String account, int read) {

		if (read != -1) {
			delayReads(account, 1, false, null);
		}
	}

	/**
	 * Entry point for a read of length units: records it, then sleeps as the account's current
	 * factor demands; intr, when given, also receives diagnostic output.
	 */
	public static void delayReads(String account, long length, boolean isSimluation, EcmCommandInterpreter intr) {

		try {
			// Zero or negative lengths are neither recorded nor delayed.
			if (length > 0) {
				long start = System.currentTimeMillis();
				// The controller returns the statistics object it is currently filling, which
				// delayRequest uses to notice a period change.
				ReadStatistics readsStatistics = ReadStatisticsControler.addReads(account, length, isSimluation, intr);
				long duration = (System.currentTimeMillis() - start);
				// Slow bookkeeping above 10 ms is reported, because it adds to the read time on
				// top of any intended delay.
				if (duration > 10) {
					String message = "ResourceControlReadContent duration addRead=" + duration;
					Tracer.logWarning(logger, message, null);
					if (intr != null) {
						intr.println(message);
					}
				}
				delayRequest(account, readsStatistics, length, intr);
			}
		} catch (RuntimeException e) {
			// Runtime failures are only logged, so a throttling error leaves the caller's read
			// unaffected and undelayed.
			Tracer.logError(logger, "delayReads failed for account " + account, e, null, null);
		}
	}

	/**
	 * Shared across all accounts and threads; paces console output in delay.
	 */
	private static int counter = 0;
	private static Object counterSync = new Object();

	/**
	 * Looks up the account's factor, timing the lookup, and sleeps only when the factor is
	 * positive.
	 */
	private static void delayRequest(String account, ReadStatistics readsStatistics, double length, EcmCommandInterpreter intr) {

		long start = System.currentTimeMillis();
		double accountDelayFactor = getAccountDelayFactor(account, readsStatistics, intr);
		long duration = (System.currentTimeMillis() - start);
		if (duration > 10) {
			String message = "ResourceControlReadContent duration getAccountDelayFactor=" + duration;
			Tracer.logWarning(logger, message, null);
			if (intr != null) {
				intr.println(message);
			}
		}

		if (accountDelayFactor > 0) {
			delay(account, length, accountDelayFactor, intr);
		}
	}

	/**
	 * Turns the factor into a requested delay and lets ContentReadDelayControler decide the actual
	 * sleep.
	 */
	private static void delay(String account, double length, double accountDelayFactor, EcmCommandInterpreter intr) {
		// Example: a read of 4096 units with factor 0.001 requests 4.096 ms.
		Double delayMillis = length * accountDelayFactor;
		long start = System.currentTimeMillis();
		// The returned sleep time may differ from delayMillis; only a positive result causes a
		// sleep.
		long sleepTime = ContentReadDelayControler.getSleepTime(account, delayMillis);
		long duration = (System.currentTimeMillis() - start);
		if (duration > 10) {
			String message = "ResourceControlReadContent duration getSleepTime=" + duration;
			Tracer.logWarning(logger, message, null);
		}
		if (sleepTime > 0) {
			EcmUtils.sleep(sleepTime);
		}

		if (intr != null) {
			// Only one delay in roughly every 3001 is printed to the interpreter, to keep console
			// output readable.
			boolean checkCounter = checkCounter();
			if (checkCounter) {
				intr.println(" ******* Read Content Sleep: " + account + "=" + delayMillis + " - sleepTime=" + sleepTime);
			}
		}
	}

	/**
	 * Returns true once every 3001 calls: the counter climbs from 1 to 3001, reports true there
	 * and restarts at 0.
	 */
	private static boolean checkCounter() {
		synchronized (counterSync) {
			counter++;
			if (counter > 3000) {
				counter = 0;
				return true;
			}
			return false;
		}
	}

	/**
	 * Returns the account's factor for the period of readsStatistics, computing and caching it on
	 * first request. Values computed below the minimal delay factor are cached as 0.0, so they
	 * cause no sleep. Logging runs after the lock is released; tmpReadStatistics is set only for
	 * the single thread that performed the rotation, and tmpAccountDelayFactor stays 0.0 on a
	 * cache hit, so each period and account is logged at most once.
	 */
	private static double getAccountDelayFactor(String account, ReadStatistics readsStatistics, EcmCommandInterpreter intr) {
		Double accountDelayFactor = 0.0;
		ReadStatistics tmpReadStatistics = null;
		HashMap<String, Double> tmpAccountDelayFactorMapOld = null;
		Double tmpAccountDelayFactor = 0.0;

		synchronized (syncObject) {
			// A different object means the controller started a new period.
			if (readsStatistics != EcmResourceControlReadContent.readsStatistics) {
				tmpReadStatistics = readsStatistics;
				tmpAccountDelayFactorMapOld = accountDelayFactorMap;

				EcmResourceControlReadContent.readsStatistics = readsStatistics;
				// The current cache becomes the base for the new period's computations, and the
				// new period starts with an empty cache.
				accountDelayFactorMapOld = accountDelayFactorMap;
				accountDelayFactorMap = new HashMap<>();
			}
			// Null means no factor has been computed yet for this account in this period.
			accountDelayFactor = accountDelayFactorMap.get(account);
			if (accountDelayFactor == null) {
				// compute the factor once per statistics period and account
				accountDelayFactor = computeDelayFactor(account, EcmResourceControlReadContent.readsStatistics, intr);
				tmpAccountDelayFactor = accountDelayFactor;
				// The raw value is kept in tmpAccountDelayFactor, so log can still report negative
				// results that are stored here as 0.0.
				if (accountDelayFactor < ReadContentParameter.getMinimalDelayFactor()) {
					accountDelayFactor = 0.0;
				}

				accountDelayFactorMap.put(account, accountDelayFactor);
			}
		}

		// Called on every lookup, but it prints only after a rotation, when the temporaries are
		// non-null.
		logInfo(intr, tmpReadStatistics, tmpAccountDelayFactorMapOld);
		log(account, tmpAccountDelayFactor, intr);

		return accountDelayFactor;
	}

	/**
	 * Remaining number of periods for which period summaries are written to the log even when info
	 * logging is off.
	 */
	private static int logCounter = 0;

	/**
	 * Reports the period that just ended: its statistics and the factors that were used during it.
	 */
	private static void logInfo(EcmCommandInterpreter intr, ReadStatistics tmpReadStatistics, HashMap<String, Double> tmpAccountDelayFactorMapOld) {

		// keep logging for some periods unless the reads are below the lower border
		if ((tmpReadStatistics != null) && (tmpReadStatistics.getBorderData() != null)) {
			// A TRUE or null border result restarts the countdown at 10; each FALSE period counts
			// it down by one.
			if (!Boolean.FALSE.equals(tmpReadStatistics.getBorderData().getResult())) {
				logCounter = 10;
			} else if (logCounter > 0) {
				logCounter--;
			}
		}

		// The interpreter receives the summary on every rotation; the log gets it only while the
		// countdown runs or info logging is on.
		if ((tmpReadStatistics != null) && (tmpAccountDelayFactorMapOld != null)) {
			if ((logCounter > 0) || ReadContentParameter.isLogInfo() || (intr != null)) {

				String messageReadStat = tmpReadStatistics.toString();
				String messageDelayFactors = "\nAccountDelayFactorMap: " + tmpAccountDelayFactorMapOld.toString();

				if (ReadContentParameter.isLogInfo() || (logCounter > 0)) {
					Tracer.logWarning(logger, messageDelayFactors, null);
					Tracer.logWarning(logger, messageReadStat, null);
				}
				if (intr != null) {
					intr.println(messageDelayFactors);
					intr.println();
					intr.println();
					intr.println(messageReadStat);
				}
			}
		}
	}

	// logs the computed delay factor before the minimal delay factor check
	private static void log(String account, Double tmpAccountDelayFactor, EcmCommandInterpreter intr) {

		// negative delay factor
		if (tmpAccountDelayFactor < 0.0) {
			String message = "ReadContentDelay too small for " + account + "=" + tmpAccountDelayFactor;

			Tracer.logError(logger, message, null, null, null);
			if (intr != null) {
				intr.println(message);
			}
		}

		// Zero factors are not logged, and cached lookups pass 0.0, so nothing is logged for them.
		if (tmpAccountDelayFactor > 0.0) {
			Tracer.logWarning(logger, "ReadContentDelay for " + account + "=" + tmpAccountDelayFactor, null);
		}
	}

	/**
	 * Chooses the rule for a new factor. Without border data the old factor decays by the error
	 * reduction factor; with a factor of 0.5, an old value of 0.002 becomes 0.001. An account with
	 * no old factor gets 0.0.
	 */
	private static double computeDelayFactor(String account, ReadStatistics readsStatistics, EcmCommandInterpreter intr) {

		double delayFactor = 0.0;

		ReadStatistics.BorderData borderData = readsStatistics.getBorderData();
		if (borderData != null) {
			if (ReadContentParameter.isVariant2()) {
				delayFactor = variant2(account, readsStatistics, borderData, intr);
			} else {
				delayFactor = variant1(account, readsStatistics, borderData, intr);
			}
		} else {
			Double oldFactor = accountDelayFactorMapOld.get(account);
			if (oldFactor != null) {
				// decreasing current delay factor
				delayFactor = oldFactor * ReadContentParameter.getErrorReductionFactor();
			}
		}

		return delayFactor;
	}

	/**
	 * Throughput-based rule: it adds the difference between the per-read time at the account's
	 * target throughput and at its actual throughput, so accounts faster than their target are
	 * slowed down. Example with weight 0.5, target 8, total throughput 20, two accounts, 10000
	 * reads over a duration of 1000: throughputAccount 10, target share 2 + 2 = 4, step 1/4 - 1/10
	 * = 0.15, so an old factor of 0.1 becomes 0.25. Results are clamped at zero, and any missing
	 * or non-positive input gives 0.
	 */
	private static double variant2(String account, ReadStatistics readsStatistics, ReadStatistics.BorderData borderData, EcmCommandInterpreter intr) {

		double delayFactor;

		Double delayFactorOld = accountDelayFactorMapOld.get(account);
		// Below the lower border, the shared reduce rule applies, as in variant1.
		if (Boolean.FALSE.equals(readsStatistics.getBorderData().getResult())) {
			delayFactor = reduce(account, readsStatistics, intr);
			return delayFactor;
		}

		double targetThroughput = readsStatistics.getTargetThroughput();
		double throughput = readsStatistics.getThroughput();
		// Null when the account had no reads in the previous period, which leads to a factor of 0.
		Holder<Long> readsPerAccountHolder = readsStatistics.getReadsAccountsBefore().get(account);
		double numberOfAccounts = readsStatistics.getReadsAccountsBefore().size();
		double duration = (double) readsStatistics.getDuration();

		// error detection
		if (!((delayFactorOld == null) || (targetThroughput <= 0) || (throughput <= 0) || (readsPerAccountHolder == null) || (readsPerAccountHolder.getValue() == 0) || (numberOfAccounts <= 0) || (duration <= 0))) {

			// newDelayFactor := oldDelayFactor + 1 / targetThroughputAccount - 1 / throughputAccount
			//
			// with:
			// throughputAccount := readsPerAccount / duration
			// targetThroughputAccount := weighFactor * targetThroughput / numberOfAccounts
			//     + (1 - weighFactor) * throughputAccount * targetThroughput / throughput
			// weighFactor := weigthFactor from parameter
			double weigthFactor = ReadContentParameter.getWeightFactor();
			double readsAccount = readsPerAccountHolder.getValue();
			double throughputAccount = readsAccount / duration;
			double temp1 = weigthFactor * targetThroughput / numberOfAccounts;
			double temp2 = (1 - weigthFactor) * throughputAccount * targetThroughput / throughput;
			double targetThroughputAccount = temp1 + temp2;

			// With the positive inputs checked above both values are positive, so this keeps the
			// old factor only as a fallback.
			if ((targetThroughputAccount < 0) || (throughputAccount < 0)) {
				delayFactor = delayFactorOld;
			} else {
				double tmp = ((1 / targetThroughputAccount) - (1 / throughputAccount));

				// minimal delay
				if (delayFactorOld + tmp > 0) {
					delayFactor = delayFactorOld + tmp;
				} else {
					delayFactor = 0;
				}
			}
		} else {
			delayFactor = 0;
		}

		return delayFactor;
	}

	/**
	 * Picks the rule by the three-valued border result: TRUE means over the upper border, FALSE
	 * below the lower one, and null between them.
	 */
	private static double variant1(String account, ReadStatistics readsStatistics, ReadStatistics.BorderData borderData, EcmCommandInterpreter intr) {

		double delayFactor;
		Boolean overUpperBelowLowerBorder = borderData.getResult();
		if (Boolean.TRUE.equals(overUpperBelowLowerBorder)) {

			// over upper border
			delayFactor = increase(account, readsStatistics, intr);
		} else if (Boolean.FALSE.equals(overUpperBelowLowerBorder)) {

			// below lower border
			delayFactor = reduce(account, readsStatistics, intr);
		} else {

			// between lower and upper border
			delayFactor = adapt(account, readsStatistics, intr);
		}
		return delayFactor;
	}

	/**
	 * Fine-tunes the old factor while load is between the borders. With high CPU, busy accounts
	 * get a small increase and quiet ones a reduction limited to adaptFactor2 times the old value.
	 * With low CPU every account gets a small decrease. Negative or zero results are replaced by
	 * the old value scaled by adaptFactor1 or adaptFactor3.
	 */
	private static double adapt(String account, ReadStatistics readsStatistics, EcmCommandInterpreter intr) {

		double delayFactor;

		Double accountDelayFactorOld = accountDelayFactorMapOld.get(account);
		// An account without a previous factor is not throttled in this band.
		if (accountDelayFactorOld == null) {
			delayFactor = 0;
		} else {
			// unchanged unless one of the cases below applies
			delayFactor = accountDelayFactorOld;

			Holder<Long> readsPerAccountHolder = readsStatistics.getReadsAccountsBefore().get(account);
			double targetMeanReadsAccount = readsStatistics.getTargetMeanReadsPerAccount();
			double maxReadsBefore = (double) readsStatistics.getMaxReadsBefore();
			double duration = (double) readsStatistics.getDuration();

			// error detection
			if (!((duration == 0) || (readsPerAccountHolder == null) || (readsPerAccountHolder.getValue() <= 0) || (targetMeanReadsAccount <= 0) || (maxReadsBefore <= 0))) {

				// From here all inputs are positive, so the divisions below cannot divide by zero.
				double readsPerAccount = readsPerAccountHolder.getValue();
				double cpuUsagePerCore = readsStatistics.getCpuUsageMedianPerCore();
				if (cpuUsagePerCore > ReadContentParameter.getCpuUsageBorderPerCore()) {

					if (readsPerAccount > targetMeanReadsAccount) {
						// The step can be negative for accounts below the maximum, since
						// levelMediumDelayFactorIncrease subtracts a bonus percentage.
						Double tmp = levelMediumDelayFactorIncrease(account, duration, readsPerAccount, maxReadsBefore, cpuUsagePerCore, readsStatistics, intr);
						if (accountDelayFactorOld + tmp <= 0) {
							delayFactor = accountDelayFactorOld * ReadContentParameter.getAdaptFactor1();
						} else {
							delayFactor = accountDelayFactorOld + tmp;
						}

						// reduce due to target read throughput undercut
					} else {

						// reduce delay fator

						// calculate the estimated delay factor
						double tmp = levelMediumDelayFactorReduceByThroughput(duration, readsPerAccount, targetMeanReadsAccount);

						// limit the decrease to the adapt factor of the old value
						double ninetyPercent = accountDelayFactorOld * ReadContentParameter.getAdaptFactor2();
						// Example: with old 0.2 and adaptFactor2 0.9, a step of -0.05 would give
						// 0.15, so 0.18 is used instead.
						if (accountDelayFactorOld + tmp <= ninetyPercent) {
							delayFactor = ninetyPercent;
						} else {
							delayFactor = accountDelayFactorOld + tmp;
						}
					}

				} else if (cpuUsagePerCore <= ReadContentParameter.getCpuUsageBorderPerCore()) {

					// reduce delay fator
					Double tmp = levelMediumDelayFactorReduce(account, duration, readsPerAccount, maxReadsBefore, cpuUsagePerCore, readsStatistics, intr);
					// The step is positive for realistic parameters, so subtracting it lowers the
					// factor, and the fallback avoids a zero or negative result.
					if (accountDelayFactorOld - tmp <= 0) {
						delayFactor = accountDelayFactorOld * ReadContentParameter.getAdaptFactor3();
					} else {
						delayFactor = accountDelayFactorOld - tmp;
					}
				}
				// error case
			} else {

				// reset
				delayFactor = 0;
			}
		}
		return delayFactor;
	}

	/**
	 * Lowers the old factor when load is below the lower border. The step is multiplied by the
	 * number of distinct ids recorded for the account, which is counted as 1 when at most one is
	 * present. Missing old factors or invalid statistics reset the factor to 0.
	 */
	private static double reduce(String account, ReadStatistics readsStatistics, EcmCommandInterpreter intr) {

		double delayFactor;

		Double accountDelayFactorOld = accountDelayFactorMapOld.get(account);
		Holder<Long> readsPerAccountHolder = readsStatistics.getReadsAccountsBefore().get(account);
		double maxReadsBefore = (double) readsStatistics.getMaxReadsBefore();
		double duration = (double) readsStatistics.getDuration();
		HashSet<String> parallelTreads = readsStatistics.getAccountIdsMap().get(account);
		// Values from Statistic might be to low
		double numOfParallelThreads = 1.0;
		if (parallelTreads != null) {
			if (parallelTreads.size() > 1) {
				numOfParallelThreads = parallelTreads.size();
			}
		}

		// error detection
		if ((accountDelayFactorOld == null) || (readsPerAccountHolder == null) || (readsPerAccountHolder.getValue() <= 0) || (maxReadsBefore <= 0) || (duration <= 0)) {

			// reset delay factor
			delayFactor = 0.0;
		} else {

			// reduce delay factor

			double readsPerAccount = readsPerAccountHolder.getValue();

			// More parallel ids give a larger step, so the factor falls faster for accounts read
			// through several ids at once.
			Double tmp = numOfParallelThreads * delayFactorModifiyReduce(duration, readsPerAccount, maxReadsBefore, readsStatistics, intr);

			// reduce by a fraction of the old value if the result would not be positive
			if (accountDelayFactorOld - tmp <= 0) {
				// Scaling instead of subtracting keeps the factor positive while it approaches
				// zero.
				delayFactor = accountDelayFactorOld * ReadContentParameter.getReduceFactor1();
			} else {
				delayFactor = accountDelayFactorOld - tmp;
			}
		}

		return delayFactor;
	}

	/**
	 * Raises factors when load is over the upper border. An account without an old factor starts
	 * from an initial value, but only if it read more than the target mean. Otherwise the old
	 * factor grows for accounts at or above the target, and is lowered toward the target for
	 * accounts below it. Each step is multiplied by the account's parallel id count.
	 */
	private static double increase(String account, ReadStatistics readsStatistics, EcmCommandInterpreter intr) {

		double delayFactor;

		Holder<Long> readsPerAccountHolder = readsStatistics.getReadsAccountsBefore().get(account);
		double maxReadsBefore = (double) readsStatistics.getMaxReadsBefore();
		double duration = (double) readsStatistics.getDuration();
		double cpuUsagePerCore = readsStatistics.getCpuUsageMedianPerCore();
		double targetMeanReadsPerAccount = readsStatistics.getTargetMeanReadsPerAccount();
		HashSet<String> parallelTreads = readsStatistics.getAccountIdsMap().get(account);
		// Values from Statistic might be to low
		double numOfParallelThreads = 1.0;
		if (parallelTreads != null) {
			if (parallelTreads.size() > 1) {
				numOfParallelThreads = parallelTreads.size();
			}
		}
		Double accountDelayFactorOld = accountDelayFactorMapOld.get(account);

		// error detection
		if ((readsPerAccountHolder == null) || (readsPerAccountHolder.getValue() == 0) || (maxReadsBefore <= 0) || (duration <= 0)) {

			// reset delay factor
			delayFactor = 0.0;
		} else if (accountDelayFactorOld == null) {

			// Accounts at or below the target mean are left unthrottled on their first high-load
			// period.
			delayFactor = 0.0;

			double readsPerAccount = readsPerAccountHolder.getValue();
			if (readsPerAccount > targetMeanReadsPerAccount) {
				delayFactor = numOfParallelThreads * levelHighDelayFactorInitial(duration, readsPerAccount, maxReadsBefore, cpuUsagePerCore, readsStatistics);
			}

			// control account delay factor
		} else {

			// high load
			double readsPerAccount = readsPerAccountHolder.getValue();

			// Equality counts as above the target here, unlike the strict comparison used for
			// accounts with no old factor.
			if (readsPerAccount >= targetMeanReadsPerAccount) {
				double tmp = numOfParallelThreads * levelHighDelayFactorIncrease(duration, readsPerAccount, maxReadsBefore, readsStatistics);
				if (accountDelayFactorOld + tmp <= 0) {
					delayFactor = accountDelayFactorOld * ReadContentParameter.getInreaseFactor1();
				} else {
					delayFactor = accountDelayFactorOld + tmp;
				}

				// reduce due to target read throughput undercut
			} else {

				// calculate the estimated delay factor
				double tmp = numOfParallelThreads * levelHighDelayFactorReduceByThroughput(duration, readsPerAccount, targetMeanReadsPerAccount);

				// The step is negative when the account reads fewer than the target, and falling
				// to zero or below is replaced by scaling the old value.
				if (accountDelayFactorOld + tmp <= 0) {
					delayFactor = accountDelayFactorOld * ReadContentParameter.getInreaseFactor2();
				} else {
					delayFactor = accountDelayFactorOld + tmp;
				}
			}
		}

		return delayFactor;
	}

	// tmp value for delay factor used to compare reads of target read throughput to actual reads
	private static double levelHighDelayFactorReduceByThroughput(double duration, double readsPerAccount, double targetMeanReadsPerAccount) {

		// Example: 1000 reads, target mean 100, duration 20 gives (10 - 20) / 1000 = -0.01 before
		// scaling, a negative step that lowers the factor.
		double delayFactor = ReadContentParameter.getInreaseFactor4() * ((readsPerAccount / targetMeanReadsPerAccount - duration) / readsPerAccount);
		return delayFactor;
	}

	// tmp value for delay factor used to compare reads of target read throughput to actual reads
	private static double levelMediumDelayFactorReduceByThroughput(double duration, double readsPerAccount, double targetMeanReadsPerAccount) {

		// Same estimate as the high-load version but without scaling, so adapt takes the full
		// step.
		double delayFactor = ((readsPerAccount / targetMeanReadsPerAccount - duration) / readsPerAccount);
		return delayFactor;
	}

	/**
	 * Converts a reduction percentage p into a per-read delay d*p/(r*(100-p)). Adding that delay
	 * to each of the r reads stretches the duration to d*100/(100-p), which cuts throughput by p
	 * percent.
	 */
	private static Double levelHighDelayFactorInitial(double duration, double readsPerAccount, double maxReadsBefore, double cpuUsagePerCore, ReadStatistics readsStatistics) {

		double factor1 = ReadContentParameter.getMinimalInitialReductionPercentage();
		double factor2 = readsStatistics.getPositiveAdaptionPercentage() * ReadContentParameter.getInreaseFactor3();
		if (factor2 > factor1) {
			factor1 = factor2;
		}

		// Accounts close to the maximum get nearly the full percentage. Example: factor 20, 5000
		// reads, maximum 10000 gives p = 10, and with duration 1000 the delay is 1000*10/(5000*90)
		// ≈ 0.0222.
		double reductionFactor = factor1 * readsPerAccount / maxReadsBefore;
		// Capping at 99 keeps the denominator positive; p = 100 would divide by zero.
		if (reductionFactor >= 100.0) {
			reductionFactor = 99;
		}
		Double delayFactor = (duration * reductionFactor) / (readsPerAccount * (100.0 - reductionFactor));
		return delayFactor;
	}

	private static Double levelHighDelayFactorIncrease(double duration, double readsPerAccount, double maxReadsBefore, ReadStatistics readsStatistics) {

		double factor1 = ReadContentParameter.getMinimalIncreaseReductionPercentage();
		double factor2 = readsStatistics.getPositiveAdaptionPercentage() * ReadContentParameter.getInreaseFactor3();
		if (factor2 > factor1) {
			factor1 = factor2;
		}

		// Same percentage-to-delay conversion as levelHighDelayFactorInitial, but with the minimal
		// increase percentage as the floor.
		double reductionFactor = factor1 * readsPerAccount / maxReadsBefore;
		if (reductionFactor >= 100.0) {
			reductionFactor = 99;
		}
		Double delayFactor = (duration * reductionFactor) / (readsPerAccount * (100.0 - reductionFactor));
		return delayFactor;
	}

	private static Double levelMediumDelayFactorIncrease(String account, double duration, double readsPerAccount, double maxReadsBefore, double cpuUsagePerCore,
			ReadStatistics readsStatistics, EcmCommandInterpreter intr) {

		double factor1 = ReadContentParameter.getMinimalSmallModifyReductionPerc();
		double factor2 = readsStatistics.getPositiveAdaptionPercentage();
		if (factor2 > factor1) {
			factor1 = factor2;
		}

		// Without the interpreter-free factor from the high-load helpers, the positive adaption
		// percentage is used as it is.
		double reductionFactor = factor1 * readsPerAccount / maxReadsBefore;
		// Subtracting the bonus can make p negative, which yields a negative delay and so a
		// decrease in adapt.
		if (readsPerAccount < maxReadsBefore) {
			// prioritize account with max reads
			reductionFactor -= ReadContentParameter.getNonMaxAccountModPerc();
		}

		if (reductionFactor >= 100.0) {
			reductionFactor = 99;
		}
		Double delayFactor = (duration * reductionFactor) / (readsPerAccount * (100.0 - reductionFactor));
		return delayFactor;
	}

	/**
	 * Reduction step for reduce. Accounts further below the maximum lose more of their delay: with
	 * factor 10 and an additional 20 percent, an account at the maximum gets p = 10 and one at
	 * half the maximum gets p = 20.
	 */
	private static Double delayFactorModifiyReduce(double duration, double readsPerAccount, double maxReadsBefore, ReadStatistics readsStatistics, EcmCommandInterpreter intr) {

		double factor1 = ReadContentParameter.getMinimalReduceReductionPercentage();
		double factor2 = readsStatistics.getPositiveAdaptionPercentage() * ReadContentParameter.getReduceFactor2();
		if (factor2 > factor1) {
			factor1 = factor2;
		}

		// With readsPerAccount above maxReadsBefore the additional term turns negative and lowers
		// p.
		double reductionFactor = factor1 + ReadContentParameter.getAdditionalReduceReductionPercentage() * (1 - readsPerAccount / maxReadsBefore);
		if (reductionFactor >= 100.0) {
			reductionFactor = 99;
		}
		Double delayFactor = (duration * reductionFactor) / (readsPerAccount * (100.0 - reductionFactor));
		return delayFactor;
	}

	private static Double levelMediumDelayFactorReduce(String account, double duration, double readsPerAccount, double maxReadsBefore, double cpuUsagePerCore,
			ReadStatistics readsStatistics, EcmCommandInterpreter intr) {

		double factor1 = ReadContentParameter.getMinimalSmallModifyReductionPerc();
		double factor2 = readsStatistics.getPositiveAdaptionPercentage();
		if (factor2 > factor1) {
			factor1 = factor2;
		}

		// Accounts below the maximum get an extra percentage, so their factors fall faster than
		// that of the busiest account.
		double reductionFactor = factor1 + ReadContentParameter.getAdditionalSmallReduceReductionPercentage() * (1 - readsPerAccount / maxReadsBefore);
		if (readsPerAccount < maxReadsBefore) {
			// prioritize account with max reads
			reductionFactor += ReadContentParameter.getNonMaxAccountModPerc();
		}

		if (reductionFactor >= 100.0) {
			reductionFactor = 99;
		}
		Double delayFactor = (duration * reductionFactor) / (readsPerAccount * (100.0 - reductionFactor));
		return delayFactor;
	}
}
