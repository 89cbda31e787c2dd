/*
 * Works out which date-time ranges a parameter permits for the session's roles.
 * getPossibleDateTimeValues turns each applying constraint into a DataRange through
 * getConstraintValues. ALWAYS, FUTURE and PAST become open ranges. THIS, NEXT and LAST select the
 * current, following or preceding calendar period. Each period begins at midnight in the session
 * time zone and ends where the next period of the same length begins.
 * getPossibleDateTimeValuesAsList turns the ranges into [begin, end] pairs.
 */
package com.dravivo.webui.reporting.generation.parametersecurity;

import com.dravivo.basis.action.Context;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.util.timezone.TimeZoneUtil;
import com.dravivo.webui.reporting.internal.DataRange;
import com.dravivo.webui.reporting.register.ParameterConstraint;
import com.dravivo.webui.reporting.register.ParameterDateTimeConstraint;
import com.dravivo.webui.reporting.register.ParameterInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class DateTimeSecurity extends ParameterSecurity {
    private final Context context;
    private final ILogManager logManager;

    public DateTimeSecurity(Context context, ParameterInfo parameterInfo, Set<String> userRoleNames, ILogManager logManager)
    {
        super(parameterInfo, userRoleNames);
        this.context = context;
        this.logManager = logManager;
    }

    /**
     * Builds one range per constraint that applies to the session's roles, so an empty result
     * permits no value. Without constraints, the one range is unbounded. Any applying constraint
     * of another type throws.
     */
    public List<DataRange<Date>> getPossibleDateTimeValues() {
    	// This log node is only used for debug output of computed periods.
    	ILogNode log = this.logManager.getLogNode("Reporting");
        List<DataRange<Date>> result = new ArrayList<>();
        if (this.parameterInfo.getConstraints() == null) {
            // Null bounds stand for an unbounded side.
            result.add(new DataRange<>(null, null));
            return result;
        }

        for (ParameterConstraint constraint : this.parameterInfo.getConstraints()) {
        	if (constraint.shouldBeApplied(this.userRoleNames)) {
			    // The type is checked only for applying constraints; a non-applying constraint of
			    // another type is skipped without error.
			    if (!(constraint instanceof ParameterDateTimeConstraint)) {
			        throw new DravivoRuntimeException("Invalid constraint for parameter type DateTime: " + constraint);
			    }
			    
			    result.add(this.getConstraintValues(log, (ParameterDateTimeConstraint)constraint));
        	}
        }
        return result;
    }

    public List<List<Date>> getPossibleDateTimeValuesAsList() {
    	List<DataRange<Date>> dataRanges = getPossibleDateTimeValues();
    	List<List<Date>> result = new ArrayList<>(dataRanges.size());
    	for (DataRange<Date> range : dataRanges) {
    		List<Date> dateRange = new ArrayList<>();
    		// Unbounded sides appear as null entries in the pair.
    		dateRange.add(range.getBegin());
    		dateRange.add(range.getEnd());
    		result.add(dateRange);
    	}
    	return result;
    }

    private DataRange<Date> getConstraintValues(ILogNode log, ParameterDateTimeConstraint c) {
        DataRange<Date> result;
        switch (c.getModifier())
        {
            case ALWAYS:
                result = new DataRange<>(null, null);
                break;
            case FUTURE:
                result = new DataRange<>(
                		new Date(),
                		null);
                break;
            case PAST:
                result = new DataRange<>(
                		null,
                		new Date());
                break;
            case NEXT:
            case LAST:
            case THIS:
            default:
                // i is the offset in periods. Modifiers not matched below keep 0 and behave like
                // THIS.
                int i = 0;
                switch (c.getModifier())
                {
                    case THIS:
                        i = 0;
                        break;
                    case NEXT:
                        i = 1;
                        break;
                    case LAST:
                        i = -1;
                        break;
                }
                switch (c.getLength())
                {
                    case DAY:
                        result = getDayPeriod(i);
                        break;
                    case WEEK:
                    	result = getWeekPeriod(i);
                        break;
                    case PERIOD:
                    	result = getPeriodPeriod(i);
                        break;
                    case MONTH:
                    	result = getMonthPeriod(i);
                        break;
                    case QUARTER:
                    	result = getQuarterPeriod(i);
                        break;
                    case YEAR:
                    	result = getYearPeriod(i);
                        break;
                    default:
                        // An unmatched length yields an unbounded range.
                        result = new DataRange<>(null, null);
                        break;
                }
                if (log.isDebugEnabled()) {
                	log.debug("Report date time constraint: ");
                	log.debug(result.getBegin());
                	log.debug(result.getEnd());
                }
                break;
        }
        return result;
    }
    
    private Calendar getCurrentCalendarBeginOfDay() {
    	// Every period helper starts from this midnight calendar in the session time zone, so
    	// period bounds follow that zone and not the server zone.
    	Calendar cal = TimeZoneUtil.getNewCalendarWithSessionTimeZone(context);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	return cal;
    }

    private DataRange<Date> getDayPeriod(int i)
    {
    	Calendar cal = getCurrentCalendarBeginOfDay();
    	// Example for LAST: i = -1 moves to yesterday's midnight, and one more day gives today's
    	// midnight as the end.
    	cal.add(Calendar.DAY_OF_YEAR, i);
        Date dateRangeBfrom = cal.getTime();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        return new DataRange<>(dateRangeBfrom, cal.getTime());
    }

    private DataRange<Date> getWeekPeriod(int i)
    {
    	Calendar cal = getCurrentCalendarBeginOfDay();
    	// Moves to the calendar's first day of the current week before shifting by whole weeks.
    	cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
    	cal.add(Calendar.WEEK_OF_YEAR, i);
        Date dateRangeBfrom = cal.getTime();
        cal.add(Calendar.WEEK_OF_YEAR, 1);
        return new DataRange<>(dateRangeBfrom, cal.getTime());
    }

    private DataRange<Date> getPeriodPeriod(int i)
    {
    	Calendar cal = getCurrentCalendarBeginOfDay();
    	cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek()); //get weeks to start on first day of week
    	// Weeks are grouped in blocks of four starting at week 1. Example: week 10 moves back
    	// (9 % 4) = 1 week, so the block covers weeks 9 to 12.
    	cal.add(Calendar.WEEK_OF_YEAR, -((cal.get(Calendar.WEEK_OF_YEAR) - 1) % 4)); //move back to the lowest week of the current period of weeks
    	// Shifts by whole four-week blocks, so NEXT starts right after the current block ends.
    	cal.add(Calendar.WEEK_OF_YEAR, i * 4);
        Date dateRangeBfrom = cal.getTime();
        cal.add(Calendar.WEEK_OF_YEAR, 4);
        return new DataRange<>(dateRangeBfrom, cal.getTime());
    }

    private DataRange<Date> getMonthPeriod(int i)
    {
    	Calendar cal = getCurrentCalendarBeginOfDay();
    	// The day is set to 1 before adding months, so a day such as the 31st never gets clamped.
    	cal.set(Calendar.DAY_OF_MONTH, 1);
    	cal.add(Calendar.MONTH, i);
        Date dateRangeBfrom = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        return new DataRange<>(dateRangeBfrom, cal.getTime());
    }

    private DataRange<Date> getQuarterPeriod(int i)
    {
    	Calendar cal = getCurrentCalendarBeginOfDay();
    	cal.set(Calendar.DAY_OF_MONTH, 1);
    	// Equals (month / 3) * 3 with zero-based months. For August, MONTH 7 gives 7 / 3 = 2, then
    	// 6 (July), and the quarter ends on the first of October.
    	cal.set(Calendar.MONTH, (cal.get(Calendar.MONTH) / 3 + 1 - 1) * 3);
    	cal.add(Calendar.MONTH, i * 3);
        Date dateRangeBfrom = cal.getTime();
        cal.add(Calendar.MONTH, 3);
        return new DataRange<>(dateRangeBfrom, cal.getTime());
    }

    private DataRange<Date> getYearPeriod(int i)
    {
    	Calendar cal = getCurrentCalendarBeginOfDay();
    	// Jumps to the first day of the year, then shifts by i years; the range spans one year.
    	cal.set(Calendar.DAY_OF_YEAR, 1);
    	cal.add(Calendar.YEAR, i);
        Date dateRangeBfrom = cal.getTime();
        cal.add(Calendar.YEAR, 1);
        return new DataRange<>(dateRangeBfrom, cal.getTime());
    }
}
