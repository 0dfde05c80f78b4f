/*
 * Estimates one night's total and deep sleep, in hours, from the bound device's step records.
 * parseforsleepdata sets a window from 20:00 on the evening before the given time to 11:00 on its
 * day and loads the records in that window. It walks them in order through a state machine of
 * flags: a calm record opens a section, restless records can end it tentatively, a later calm
 * record can resume it, and morning activity ends it for good. Each finished section is written
 * into a SleepData, whose sleep, walk and deep minutes become the returned Daysleepdata.
 * checkSleepStart decides what opens a section, and getDeepSleepMinutes stops overlapping deep
 * periods from being counted twice.
 */
package com.fendaza.watchassistant;

import android.content.Context;

import com.fendaza.model.Daysleepdata;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class parseDataMethod {
	
	/**
	 * Hours that bound the night window; the loop skips records ending at or after SLEEP_END_HOUR
	 * and before SLEEP_START_HOUR.
	 */
	public final static int SLEEP_START_HOUR = 20;
	public final static int SLEEP_END_HOUR = 11;
	
	private static  String timeSpan = "day";
	
	public static Daysleepdata parseforsleepdata(Context context,long caltime){
		
		Daysleepdata daysleepdata=new Daysleepdata();
		Calendar cal = Calendar.getInstance();
		Date now = new Date();		
		cal.setTime(new Date(caltime));		
		// Sets the previous day at 20:00, then, counting from that moment, the next day at 11:00.
		// For a caltime on the 10th the window runs from 20:00 on the 9th to 11:00 on the 10th;
		// lenient Calendar rolls day 0 back into the previous month.
		cal.set(cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH) - 1,
				SLEEP_START_HOUR, 0, 0);			
		long startTime = cal.getTimeInMillis();		
		cal.set(cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH) + 1,
				SLEEP_END_HOUR, 0, 0);		
		long endTime = cal.getTimeInMillis();
		
		int maxTimeIndex;
		// While the window is still open, indexes are capped at the current hour of day; otherwise
		// they are capped at 23.
		if (endTime > now.getTime()) {
			maxTimeIndex = now.getHours();
		} else {
			
			maxTimeIndex = 23;
		}
		int totalDays = 1;
		
		// Widens the query by one second on each side so records on the window edges are included.
		List<Steps> stepList = StepFacade.getStepsList(context, User.getBindMac(context), startTime - 1000L,
				1000L + endTime);
		SleepData sleepData = new SleepData();
		
		int totalTarget = totalDays*User.getSleepTarget(context);
		
		boolean useHour = true ;
		int currentSectionIndex = 0;
		
		sleepData.setDataType("sleep");
		sleepData.setStartTime(startTime);
		sleepData.setEndTime(endTime) ;
		
		sleepData.setTimeSpan(timeSpan);
		sleepData.setTargetMinutes(totalTarget);
		// Marks whether the current time falls inside the window.
		if (now.getTime() >= startTime && now.getTime() <= endTime) {
			sleepData.setNow(true);
		} else {
			sleepData.setNow(false);
		}
		// State of the section being tracked. sleepStarted holds while a section is open, sleepEnd
		// after a tentative or final end, sleepContinue after sleep resumes following a tentative
		// end. The tmp values collect what happened since a tentative end and are kept only if
		// sleep resumes before the section is written out.
		boolean sleepStarted = false;
		boolean sleepReallyEnd = false;
		boolean sleepContinue = false;
		boolean sleepEnd = false;
		long sleepStartTime = 0;
		long sleepEndTime = 0;
		int deepSleepMinutes = 0;
		int walkMinutes = 0;
		int wakeupDataCnt = 0;
		List<SleepDetailData> deepSleepArray = new ArrayList<SleepDetailData>();
		List<SleepDetailData> tmpSleepArray = new ArrayList<SleepDetailData>();
		int tmpDeepSleepMinutes = 0;
		int tmpWalkMinutes = 0;
		long tmpSleepEndTime = 0;
		for (Steps s : stepList) {
			cal.setTime(new Date(s.getEndTime()));
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			// Daytime records ending between 11:00 and 19:59 never affect the night.
			if (hour >= SLEEP_END_HOUR && hour < SLEEP_START_HOUR) {
				
				continue;
			}
			// Records on both sides of midnight share one index. A record ending at 22:00 on the
			// 9th gives 8+1 = 9, and one ending at 03:00 on the 10th gives 10-1 = 9, so a change
			// of index means a new night.
			int idx = cal.get(Calendar.DAY_OF_MONTH) - 1;
			if (hour >= SLEEP_START_HOUR) {
				idx ++;
			}
			if (idx > maxTimeIndex) idx = maxTimeIndex;
			if (!sleepStarted) {
				// After a final morning end, records are ignored until the index changes, so no
				// second section starts in the same night.
				if (sleepEnd) {
					if (idx == currentSectionIndex) continue;
				}
				if (checkSleepStart(s) == false) continue;
				sleepStarted = true;
				sleepReallyEnd = false;
				sleepContinue = false;
				sleepStartTime = s.getStartTime();
				sleepEndTime = s.getEndTime();
				deepSleepMinutes = 0;
				walkMinutes = 0;
				currentSectionIndex = idx;
				sleepEnd = false;
				wakeupDataCnt = 0;
				tmpSleepArray.clear();
				tmpDeepSleepMinutes = 0;
				tmpWalkMinutes = 0;
				tmpSleepEndTime = 0;
			} else {
				// A record from a later night closes the open section and writes it out; that
				// record is not used to start a new one.
				if (idx > currentSectionIndex) {
					
					if (useHour) {
						// Set calls overwrite rather than add, so the last section written out
						// defines the totals, while detail entries accumulate. After a resume, the
						// end is tmpSleepEndTime and the gap's deep minutes, walk minutes and
						// details are folded in. Sleep minutes round up: 27,010,000 ms gives
						// (27,010,000+59,999)/60,000 = 451.
						sleepData.setStartTime(sleepStartTime);
						if (sleepContinue) {
							sleepData.setEndTime(tmpSleepEndTime);
							sleepData.setDeepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
							sleepData.setWalkMinutes(walkMinutes + tmpWalkMinutes);
							sleepData.setSleepMinutes(
									(int)(tmpSleepEndTime - sleepStartTime + 60 * 1000L - 1) / (60 * 1000));
							sleepData.getDetailData().addAll(tmpSleepArray);
						} else {
							sleepData.setEndTime(sleepEndTime);
							sleepData.setDeepMinutes(deepSleepMinutes);
							sleepData.setWalkMinutes(walkMinutes);
							sleepData.setSleepMinutes((int)(sleepEndTime - sleepStartTime + 60 * 1000L - 1) / (60 * 1000));
						}
					} else { 
						SleepTimeData std = new SleepTimeData();
						std.setTimeIndex(currentSectionIndex);
						if (sleepContinue) {
							
							std.setSleepMinutes(
									(int)(tmpSleepEndTime - sleepStartTime + 60 * 1000L - 1) / (60 * 1000) - walkMinutes
										- tmpWalkMinutes);
							std.setDeepSleepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
							
						} else {
							std.setSleepMinutes((int)(sleepEndTime - sleepStartTime + 60 * 1000L - 1) / (60 * 1000) - walkMinutes);
							std.setDeepSleepMinutes(deepSleepMinutes);
							
						}
						sleepData.getTimeData().add(std);
						sleepData.setSleepMinutes(sleepData.getSleepMinutes() + std.getSleepMinutes());
						sleepData.setDeepMinutes(sleepData.getDeepMinutes() + std.getDeepSleepMinutes());
						sleepData.setWalkMinutes(sleepData.getWalkMinutes() + walkMinutes);
					}
					sleepStarted = false;
					sleepReallyEnd = false;
					sleepContinue = false;
					sleepStartTime = 0;
					sleepEndTime = 0;
					deepSleepMinutes = 0;
					walkMinutes = 0;
					sleepEnd = false;
					wakeupDataCnt = 0;
					tmpSleepArray.clear();
					tmpDeepSleepMinutes = 0;
					tmpWalkMinutes = 0;
					tmpSleepEndTime = 0;
				} else {
					
					// While a tentative end is pending, a record that would open a section resumes
					// the current one instead.
					if (sleepEnd && !sleepReallyEnd && !sleepContinue) {
						
						if (checkSleepStart(s)) {
							sleepContinue = true;
							sleepEnd = false;
						}
					}
					// A record counts as waking if it is a non-2/9 record longer than 40 seconds,
					// or a 2/9 record over 10 minutes with more than 2 steps per minute. It also
					// counts if five or more restless records have built up since the counter was
					// last cleared.
					if ((s.getStepType() != 2
							&& s.getStepType() != 9
									&& (s.getEndTime() - s.getStartTime()> 40 * 1000L))
					|| ((s.getStepType() == 2
							|| s.getStepType() == 9)
								&& ((s.getEndTime() - s.getStartTime()) > 10 * 60 * 1000L)
								&& (((s.getSteps() * 60 * 1000) / (s.getEndTime() - s.getStartTime())) > 2))
					|| wakeupDataCnt >= 5
							) {
						
						// Waking between 20:00 and 00:59 discards the section without writing it
						// out, so a later calm record can start a fresh one.
						if ((hour <= 23 && hour >= SLEEP_START_HOUR) || hour < 1) {
							
							sleepStarted = false;
							sleepReallyEnd = false;
							sleepContinue = false;
							sleepStartTime = 0;
							sleepEndTime = 0;
							deepSleepMinutes = 0;
							walkMinutes = 0;
							sleepEnd = false;
							wakeupDataCnt = 0;
							tmpSleepArray.clear();
							tmpDeepSleepMinutes = 0;
							tmpWalkMinutes = 0;
							tmpSleepEndTime = 0;
						} else if ((hour >= 8 && hour <= SLEEP_END_HOUR)
								|| (s.getStepType() != 2
								&& s.getStepType() != 9
								&& s.getSteps() > 200 && hour > 4)) {
							
							// Waking from 08:00 on, or a non-2/9 record with over 200 steps after
							// 04:59, ends the night for good. The end moves to this record's start
							// unless a tentative end has already fixed it. The section is written
							// out, and sleepEnd stays set so the rest of this night is ignored.
							if (sleepContinue) {
								tmpSleepEndTime = s.getStartTime();
							} else if (!sleepEnd) {
								
								sleepEndTime = s.getStartTime();
							}
							if (useHour) {
								sleepData.setStartTime(sleepStartTime);
								if (sleepContinue) {
									sleepData.setEndTime(tmpSleepEndTime);
									sleepData.setDeepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
									sleepData.setWalkMinutes(walkMinutes + tmpWalkMinutes);
									sleepData.setSleepMinutes((int)(tmpSleepEndTime 
											- sleepStartTime + 60 * 1000L - 1) / (60 * 1000));
									sleepData.getDetailData().addAll(tmpSleepArray);
								} else {
									sleepData.setEndTime(sleepEndTime);
									sleepData.setDeepMinutes(deepSleepMinutes);
									sleepData.setWalkMinutes(walkMinutes);
									sleepData.setSleepMinutes((int)(sleepEndTime 
											- sleepStartTime + 60 * 1000L - 1) / (60 * 1000));
								}
							} else { 
								SleepTimeData std = new SleepTimeData();
								std.setTimeIndex(currentSectionIndex);
								if (sleepContinue) {
									
									std.setSleepMinutes(
											(int)(tmpSleepEndTime - sleepStartTime + 60 * 1000L - 1) / (60 * 1000)
												- walkMinutes - tmpWalkMinutes);
									std.setDeepSleepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
									
								} else {
									std.setSleepMinutes(
											(int)(sleepEndTime 
													- sleepStartTime + 60 * 1000L - 1) / (60 * 1000) - walkMinutes);
									std.setDeepSleepMinutes(deepSleepMinutes);
									
								}
								sleepData.getTimeData().add(std);
								sleepData.setSleepMinutes(sleepData.getSleepMinutes() + std.getSleepMinutes());
								sleepData.setDeepMinutes(sleepData.getDeepMinutes() + std.getDeepSleepMinutes());
								sleepData.setWalkMinutes(sleepData.getWalkMinutes() + walkMinutes);
							}
							sleepStarted = false;
							sleepReallyEnd = true;
							sleepContinue = false;
							sleepStartTime = 0;
							sleepEndTime = 0;
							deepSleepMinutes = 0;
							walkMinutes = 0;
							sleepEnd = true;
							wakeupDataCnt = 0;
							tmpSleepArray.clear();
							tmpDeepSleepMinutes = 0;
							tmpWalkMinutes = 0;
							tmpSleepEndTime = 0;
						} else {
							
							// Other waking records set a tentative end at the record's start
							// unless one is already pending. The gap buffers restart, and a walk
							// record seeds them with its own minutes.
							if (!sleepEnd) {
								
								sleepEndTime = s.getStartTime();
								tmpSleepEndTime = sleepEndTime;
							}
							tmpSleepArray.clear();
							tmpDeepSleepMinutes = 0;
							tmpWalkMinutes = 0;
							if (s.getStepType() != 2
									&& s.getStepType() != 9) {
								SleepDetailData sdd = new SleepDetailData();
								sdd.setStartTime(s.getStartTime());
								sdd.setEndTime(s.getEndTime()); 
								sdd.setSleepType("walk");
								tmpSleepArray.add(sdd);
								
								tmpWalkMinutes = (int)(tmpWalkMinutes + (s.getEndTime() - s.getStartTime() 
										+ 60 * 1000L - 1) / (60 * 1000L)) ;
							}
							sleepReallyEnd = false;
							sleepContinue = false;
							sleepEnd = true;
							wakeupDataCnt = 0;
						}
					} else {
						
						if (sleepEnd && sleepReallyEnd && (currentSectionIndex == idx)) {
							continue;
						}
						// Walk records during sleep count toward waking and add rounded-up
						// minutes: 61 seconds gives (61,000+59,999)/60,000 = 2. While a tentative
						// end is pending they go to the gap buffers instead.
						if (s.getStepType() != 2
								&& s.getStepType() != 9) {
							wakeupDataCnt ++;
							SleepDetailData sdd = new SleepDetailData();
							sdd.setStartTime(s.getStartTime());
							sdd.setEndTime(s.getEndTime()); 
							sdd.setSleepType("walk");
							if (sleepEnd) {
								
								tmpSleepArray.add(sdd);
								tmpWalkMinutes = 
										(int)(tmpWalkMinutes + (s.getEndTime() - s.getStartTime() + 60 * 1000L - 1) / (60 * 1000L));
							} else {
								
								sleepData.getDetailData().add(sdd);
								walkMinutes = 
										(int)(walkMinutes + (s.getEndTime() - s.getStartTime() + 60 * 1000L - 1) / (60 * 1000L));
								
							}
						} else {
							
							// For 2/9 records, more than 1 step per minute over more than 5
							// seconds, or zero steps, counts toward waking. Otherwise, a record
							// over 20 minutes with at most 2 steps per 25 minutes is deep sleep:
							// 30 minutes with 3 steps gives 3*1,500,000/1,800,000 = 2 and
							// qualifies, while 4 steps gives 3 and does not. Anything else just
							// clears the counter.
							if (((s.getEndTime() - s.getStartTime() > 5000L)
									&& ((s.getSteps() * 60 * 1000) / (s.getEndTime() - s.getStartTime()) > 1)) ||
									(s.getSteps() == 0)) {
								wakeupDataCnt ++;
							} else if ((s.getEndTime() - s.getStartTime() > 20 * 60 * 1000L)
									&& (((s.getSteps() * 25 * 60 * 1000) / (s.getEndTime() - s.getStartTime())) <= 2)) {
								wakeupDataCnt = 0;
								SleepDetailData sdd = new SleepDetailData();
								sdd.setStartTime(s.getStartTime());
								sdd.setEndTime(s.getEndTime()); 
								sdd.setSleepType("deep");
								if (sleepEnd) {
									tmpSleepArray.add(sdd);
									// Deep minutes count only time not already covered by an
									// earlier deep entry, and the entry is then stored for later
									// comparisons.
									tmpDeepSleepMinutes += getDeepSleepMinutes(deepSleepArray, sdd);
									
								} else {
									sleepData.getDetailData().add(sdd);
									deepSleepMinutes += getDeepSleepMinutes(deepSleepArray, sdd);
									
								}
								deepSleepArray.add(sdd);
							} else {
								wakeupDataCnt = 0;
							}
						}
						// While a tentative end or a resume is pending, the record's end extends
						// that stretch; otherwise it extends the main section.
						if (sleepEnd || sleepContinue) {
							
							tmpSleepEndTime = s.getEndTime();
						} else {
							
							sleepEndTime = s.getEndTime();
						}
					}
				}
			}
		}
		// A section still open after the last record is written out the same way, with resumed
		// data folded in when sleepContinue is set.
		if (sleepStarted) {
			if (useHour) {
				if (sleepContinue) {
					sleepData.setStartTime(sleepStartTime);
					sleepData.setEndTime(tmpSleepEndTime);
					sleepData.setDeepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
					sleepData.setWalkMinutes(walkMinutes + tmpWalkMinutes);
					sleepData.setSleepMinutes((int)(tmpSleepEndTime - sleepStartTime + 60 * 1000L - 1) / (60 * 1000));
					sleepData.getDetailData().addAll(tmpSleepArray);
				}else {
					sleepData.setStartTime(sleepStartTime);
					sleepData.setEndTime(sleepEndTime);
					sleepData.setDeepMinutes(deepSleepMinutes);
					sleepData.setWalkMinutes(walkMinutes);
					sleepData.setSleepMinutes((int)(sleepEndTime - sleepStartTime + 60 * 1000L - 1) / (60 * 1000));
				}
			}else { 
				SleepTimeData std = new SleepTimeData();
				std.setTimeIndex(currentSectionIndex);
				if (sleepContinue) {
					
					std.setSleepMinutes((int)(tmpSleepEndTime - sleepStartTime + 60 * 1000L - 1) / (60 * 1000)
							- walkMinutes - tmpWalkMinutes);
					std.setDeepSleepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
					
				} else {
					std.setSleepMinutes((int)(sleepEndTime - sleepStartTime + 60 * 1000L - 1) / (60 * 1000) 
							- walkMinutes);
					std.setDeepSleepMinutes(deepSleepMinutes);
					
				}
				sleepData.getTimeData().add(std);
				sleepData.setSleepMinutes(sleepData.getSleepMinutes() + std.getSleepMinutes());
				sleepData.setDeepMinutes(sleepData.getDeepMinutes() + std.getDeepSleepMinutes());
				sleepData.setWalkMinutes(sleepData.getWalkMinutes() + walkMinutes);
			}
		}
		if (!useHour) {
			sleepData.fixTimeData(maxTimeIndex);
		}
		
		// Sleep net of walking, in hours: 451 sleep minutes with 31 walk minutes gives 420/60 =
		// 7.0.
		double wholesleep = (double)(sleepData.getSleepMinutes()-sleepData.getWalkMinutes())/60;
		
		daysleepdata.setDaydeepsleep((double)sleepData.getDeepMinutes()/60);
		daysleepdata.setDaywholesleep(wholesleep);
		return daysleepdata;
	}
	
	// A sleep section starts with a calm record of type 2 or 9 lasting between 10 minutes and 2 hours
	private static boolean checkSleepStart(Steps s) {
		
		// Integer rate test: a 20-minute record (1,200,000 ms) with 9 steps gives
		// 9*600,000/1,200,000 = 4 and passes, while 10 steps gives 5 and fails. The hour test
		// divides into whole hours, so 1h59m passes and exactly 2h fails.
		return (s.getStepType() == 2
				|| s.getStepType() == 9) 
				&& (s.getEndTime() - s.getStartTime()) >= 10 * 60 * 1000L
				&& s.getSteps() != 0
				&& ((s.getSteps() * 10L * 60L * 1000L) / (s.getEndTime() - s.getStartTime())) < 5
				&& ((s.getEndTime() - s.getStartTime())/(60 * 60 * 1000L)) < 2;
	}
	
	/**
	 * Returns the whole minutes of sdd not covered by the first entry of dsa that overlaps it, or
	 * all of sdd when none overlaps. Once one entry matches, later entries are not checked.
	 */
	private static int getDeepSleepMinutes(List<SleepDetailData> dsa, SleepDetailData sdd) {
		long ts = 0;
		if (dsa == null || dsa.size() == 0) {
			ts = sdd.getEndTime() - sdd.getStartTime();
		} else {
			boolean ok = false;
			for (SleepDetailData d : dsa) {
				// Handles four overlap shapes: sdd inside d gives 0, d inside sdd keeps both
				// uncovered ends, d covering the start keeps the tail, and d covering the end
				// keeps the head. For sdd 00:00–00:40 and d 23:50–00:25 the result is 40-25 = 15
				// minutes.
				if (d.getStartTime() <= sdd.getStartTime() && d.getEndTime() >= sdd.getEndTime()) {
					ts = 0;
					ok = true;
					break;
				} else if (d.getStartTime() >= sdd.getStartTime() && d.getEndTime() <= sdd.getEndTime()) {
					ts = d.getStartTime() - sdd.getStartTime() + sdd.getEndTime() - d.getEndTime();
					ok = true;
					break;
				} else if (d.getStartTime() <= sdd.getStartTime() && d.getEndTime() >= sdd.getStartTime() 
						&& d.getEndTime() <= sdd.getEndTime()) {
					ts = sdd.getEndTime() - d.getEndTime();
					ok = true;
					break;
				} else if (d.getStartTime() >= sdd.getStartTime() && d.getStartTime() <= sdd.getEndTime() 
						&& d.getEndTime() >= sdd.getEndTime()) {
					ts = d.getStartTime() - sdd.getStartTime();
					ok = true;
					break;
				} else {
					ok = false;
				}
			}
			if (!ok) {
				ts = sdd.getEndTime() - sdd.getStartTime();
			}
		}
		// Truncates to whole minutes, unlike the rounding up used for sleep and walk minutes.
		if (ts < 0) ts = 0;
		return (int)(ts / 60000);
	}
}
