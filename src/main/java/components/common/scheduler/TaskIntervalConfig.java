package components.common.scheduler;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * When a task runs: every interval units of intervalUnit (IntervalUnitEnum value), at runMinute,
 * only on the enabled weekdays and hours; monthly runs fall on the day of month of firstRun.
 * Weekdays don't apply to monthly runs.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskIntervalConfig {

	private static final int maxSteps = 600000;

	public int interval = 1;
	public int intervalUnit = IntervalUnitEnum.Hour.getValue();
	public int runMinute = 0;
	public Date firstRun;
	public boolean runMonday = true;
	public boolean runTuesday = true;
	public boolean runWednesday = true;
	public boolean runThursday = true;
	public boolean runFriday = true;
	public boolean runSaturday = true;
	public boolean runSunday = true;
	public boolean[] runHours = newHours(true);

	private static boolean[] newHours(boolean enabled) {
		boolean[] hours = new boolean[24];
		Arrays.fill(hours, enabled);
		return hours;
	}

	public synchronized void setDays(boolean enabled) {
		runMonday = runTuesday = runWednesday = runThursday = runFriday = runSaturday = runSunday = enabled;
	}

	public synchronized void setHours(boolean enabled) {
		runHours = newHours(enabled);
	}

	public synchronized void setHour(int hour, boolean enabled) {
		runHours[hour] = enabled;
	}

	private IntervalUnitEnum unit() {
		IntervalUnitEnum unit = IntervalUnitEnum.get(intervalUnit);
		return unit == null ? IntervalUnitEnum.Hour : unit;
	}

	private int step() {
		return interval < 1 ? 1 : interval;
	}

	private boolean isDayEnabled(Calendar c) {
		switch (c.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.MONDAY: return runMonday;
		case Calendar.TUESDAY: return runTuesday;
		case Calendar.WEDNESDAY: return runWednesday;
		case Calendar.THURSDAY: return runThursday;
		case Calendar.FRIDAY: return runFriday;
		case Calendar.SATURDAY: return runSaturday;
		default: return runSunday;
		}
	}

	private boolean isAllowed(Calendar c) {
		return runHours[c.get(Calendar.HOUR_OF_DAY)] && (unit() == IntervalUnitEnum.Month || isDayEnabled(c));
	}

	private static Calendar calendar(Date date) {
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setTime(date);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** the first enabled hour of the day of c, at runMinute, that lies after min; null if none */
	private Date slotOfDay(Calendar day, Date min) {
		Calendar c = calendar(day.getTime());
		c.set(Calendar.MINUTE, runMinute);
		for (int h = 0; h < 24; h++) {
			c.set(Calendar.HOUR_OF_DAY, h);
			if (runHours[h] && c.getTime().after(min)) return c.getTime();
		}
		return null;
	}

	/** the run day of a monthly task in the month of c: the day of firstRun, at most the month's last day */
	private void setMonthDay(Calendar c) {
		int day = firstRun == null ? 1 : calendar(firstRun).get(Calendar.DAY_OF_MONTH);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
	}

	/** the first monthly run from the month of c on, stepping by interval months, that lies after min */
	private Date nextInMonths(Calendar c, Date min) {
		setMonthDay(c);
		Date slot = slotOfDay(c, min);
		for (int i = 0; i < maxSteps / 100 && slot == null; i++) {
			c.add(Calendar.MONTH, step());
			setMonthDay(c);
			slot = slotOfDay(c, min);
		}
		return slot;
	}

	/** the first run on a run day from day on, stepping days by dayStep, that lies after min */
	private Date nextOnDays(Calendar day, int dayStep, Date min) {
		for (int i = 0; i < maxSteps / 100; i++) {
			Date slot = isDayEnabled(day) ? slotOfDay(day, min) : null;
			if (slot != null) return slot;
			day.add(Calendar.DATE, dayStep);
		}
		return null;
	}

	/** the run that follows the one at base */
	private synchronized Date nextAfter(Date base) {
		Calendar c = calendar(base);
		switch (unit()) {
		case Minute:
		case Hour:
			if (unit() == IntervalUnitEnum.Hour) c.set(Calendar.MINUTE, runMinute);
			for (int i = 0; i < maxSteps; i++) {
				c.add(unit() == IntervalUnitEnum.Minute ? Calendar.MINUTE : Calendar.HOUR_OF_DAY, step());
				if (isAllowed(c)) return c.getTime();
			}
			return null;
		case Day:
			Date sameDay = slotOfDay(c, base);
			if (sameDay != null && isDayEnabled(c)) return sameDay;
			c.add(Calendar.DATE, step());
			return nextOnDays(c, step(), base);
		case Week:
			for (Calendar d = calendar(base); d.get(Calendar.WEEK_OF_YEAR) == c.get(Calendar.WEEK_OF_YEAR); d.add(Calendar.DATE, 1)) {
				Date slot = isDayEnabled(d) ? slotOfDay(d, base) : null;
				if (slot != null) return slot;
			}
			c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			c.add(Calendar.WEEK_OF_YEAR, step());
			return nextOnDays(c, 1, base);
		default:
			return nextInMonths(c, base);
		}
	}

	/**
	 * @return the first run of the task from now on
	 */
	public synchronized Date getStartAt(Task task) {
		Date now = new Date();
		Calendar c = calendar(now);
		switch (unit()) {
		case Minute:
		case Hour:
			if (unit() == IntervalUnitEnum.Hour) c.set(Calendar.MINUTE, runMinute);
			for (int i = 0; i < maxSteps && (!c.getTime().after(now) || !isAllowed(c)); i++) {
				c.add(unit() == IntervalUnitEnum.Minute ? Calendar.MINUTE : Calendar.HOUR_OF_DAY, 1);
			}
			return isAllowed(c) ? c.getTime() : null;
		case Day:
		case Week:
			return nextOnDays(c, 1, now);
		default:
			if (firstRun != null) c = calendar(firstRun);
			return nextInMonths(c, now);
		}
	}

	/**
	 * @return the next run after the task's last run that is not in the past; its start when it has not run yet
	 */
	public synchronized Date getNextExecutionTime(Task task) {
		Date last = task.getLastRun();
		if (last == null) return getStartAt(task);
		Date now = new Date(System.currentTimeMillis() - 60000);
		Date next = nextAfter(last);
		for (int i = 0; i < maxSteps && next != null && next.before(now); i++) {
			next = nextAfter(next);
		}
		return next;
	}

	/**
	 * @return true when the task may run at its planned time: a forced run may always, any other only on an enabled day and hour
	 */
	public synchronized boolean validateRun(Task task) {
		if (task.isForcedExecute()) return true;
		Date planned = task.getPlannedRun();
		return isAllowed(calendar(planned == null ? new Date() : planned));
	}
}
