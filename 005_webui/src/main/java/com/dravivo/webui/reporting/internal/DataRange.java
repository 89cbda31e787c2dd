package com.dravivo.webui.reporting.internal;

import com.dravivo.webui.reporting.IDataSetParameter;

/**
 * A generic range implementation.
 * 
 *
 * @param <T> 	The type of the range boundaries.
 */
public class DataRange<T> implements IDataSetParameter<T> {
	/**
	 * Unused when the range is built with a single value. In that case both apply flags stay
	 * false, so contains() accepts every comparable value.
	 */
	private T begin;
	private T end;

	/**
	 * Whether {@link #getBegin()} may be applied when filtering the data set the range applies to.
	 */
	private boolean applyBegin;
	
	/**
	 * Whether {@link #getEnd()} may be applied when filtering the data set the range applies to.
	 */
	private boolean applyEnd;

	private T singleValue;
	private boolean hasSingleValue;

	/**
	 * Constructs a new range object with a {@link #getBegin()} and {@link #getEnd()} value.
	 * 
	 * <p>{@link #mustApplyBegin()} and {@link #mustApplyEnd()} are set to {@code true} for each boundary that is not {@code null}.
	 * 
	 * @param begin The lower boundary of the range.
	 * @param end The upper boundary of the range.
	 */
	public DataRange(T begin, T end) {
		this.begin = begin;
		this.end = end;

		// The apply flags follow only from the constructor arguments. setBegin and setEnd leave
		// them unchanged, so a bound set later also needs setApplyBegin or setApplyEnd.
		if (begin != null) {
			this.applyBegin = true;
		}
		if (end != null) {
			this.applyEnd = true;
		}
	}

	/**
	 * Constructs a new range object with a single value.
	 * 
	 * <p>The {@link #hasSingleValue()} method of the constructed object will return true indicating that the DataRange has been constructed with a single value (as opposed to a lower
	 * and optional upper boundary), and the {@link #getSingleValue()} method may be called.
	 * 
	 * @param singleValue The single value of the constructed range.
	 */
	public DataRange(T singleValue) {
		this.singleValue = singleValue;
		this.hasSingleValue = true;
	}

	@Override
	public T getBegin() {
		return begin;
	}

	/**
	 * Sets the lower boundary of this range.
	 * 
	 * @param begin The new value of {@link #getBegin()}.
	 */
	public void setBegin(T begin) {
		this.begin = begin;
	}

	@Override
	public T getEnd() {
		return end;
	}

	/**
	 * Sets the upper boundary of this range.
	 * 
	 * @param end The new value of {@link #getEnd()}.
	 */
	public void setEnd(T end) {
		this.end = end;
	}

	@Override
	public boolean mustApplyBegin() {
		return applyBegin;
	}

	/**
	 * Sets whether the {@link #getBegin()} value of this range must be applied.
	 * 
	 * <p>If {@code false}, {@link #getBegin()} value of this range is ignored in {@link #contains(Object)} and other methods used for filtering.
	 * 
	 * @param value The new value of {@link #mustApplyBegin()}
	 */
	public void setApplyBegin(boolean value) {
		this.applyBegin = value;
	}

	@Override
	public boolean mustApplyEnd() {
		return applyEnd;
	}

	/**
	 * Sets whether the {@link #getEnd()} value of this range must be applied.
	 * 
	 * <p>If {@code false}, {@link #getEnd()} value of this range is ignored in {@link #contains(Object)} and other methods used for filtering.
	 * 
	 * @param value The new value of {@link #mustApplyEnd()}
	 */
	public void setApplyEnd(boolean value) {
		this.applyEnd = value;
	}

	/**
	 * Returns the single value this range has been constructed with.
	 * 
	 * <p>If this DataRange has not been constructed with a single value, the returned value of this method is undefined.
	 * 
	 * <p>If your code intended to interpret this range as the single value, use the expression {@code dataRange.hasSingleValue() ? dataRange.getSingleValue() : dataRange.getBegin()} instead.
	 *  
	 * @return The single value this range has been constructed with.
	 */
	public T getSingleValue() {
		return singleValue;
	}

	/**
	 * Returns whether this range has been constructed with a single value.
	 * 
	 * <p>This method returns true precisely when this range has been constructed using {@link #DataRange(Object)}.
	 * 
	 * @return Whether this range has been constructed with a single value.
	 */
	public boolean hasSingleValue() {
		return hasSingleValue;
	}

	/**
	 * Returns whether the interval induced by this range contains the given value.
	 * 
	 * <ul>
	 * <li>If a parameter of type {@link IDataSetParameter} is passed, its {@link #getBegin()} and {@link #getEnd()} are compared with the boundaries of this range.</li>
	 * <li>If a parameter of type {@link Comparable} is passed, it is compared against the boundaries of this range using {@link Comparable#compareTo(Object)}.</li>
	 * <li>If the parameter is of a different type, {@code false} is returned.</li>
	 * </ul>
	 * 
	 * <p>When deciding whether the given parameter lies in the interval induced by this range, any boundaries of this range whose application has been disabled using {@link #setApplyBegin(boolean)} or
	 * {@link #setApplyEnd(boolean)} will be ignored.
	 * 
	 * @param obj The object to compare this range's boundaries against.
	 * @return Whether the interval induced by this range contains the given object.
	 */
	@SuppressWarnings("unchecked")
	public boolean contains(Object obj) {
		// IDataSetParameter is checked first, so an object that is both a range and Comparable is
		// compared by its bounds.
		if (obj instanceof IDataSetParameter<?>) {
			return contains((IDataSetParameter<? extends Comparable<T>>) obj);
		} else if (obj instanceof Comparable<?>) {
			return contains((Comparable<T>) obj);
		} else {
			return false;
		}
	}

	/**
	 * Returns whether the interval induced by this range contains the given range.
	 * 
	 * <p>A range {@code R} is contained in a range {@code S} if for every value {@code v}, {@code R.}{@link #contains(Object)}{@code (v)} implies {@code S.}{@link #contains(Object) contains(v)}.
	 * 
	 * <p>This method encapsulates two calls to {@link Comparable#compareTo(Object)}, and uses the results to deduce containment. 
	 * 
	 * <p>Like {@link #contains(Object)}, this method first ensures through {@link #mustApplyBegin()} and {@link #mustApplyEnd()} that the requested boundaries of either range apply.
	 * 
	 * @param obj The object to compare this range's boundaries against. 
	 * @return Whether the interval induced by this range contains the given range.
	 */
	public boolean contains(IDataSetParameter<? extends Comparable<T>> obj) {
		// Each bound this range applies must also be applied by obj and be non-null there. Unlike
		// the value check, the end is compared inclusively. For example, with this range 1..10,
		// the range 2..10 is contained even though the value 10 is not. If obj leaves its begin
		// unapplied while this range applies one, the result is false.
		return (!this.mustApplyBegin() || (obj.mustApplyBegin() && obj.getBegin().compareTo(this.getBegin()) >= 0)) &&
				(!this.mustApplyEnd() || (obj.mustApplyEnd() && obj.getEnd().compareTo(this.getEnd()) <= 0));
	}

	/**
	 * Returns whether the interval induced by this range contains the given value.
	 * 
	 * <p>This method encapsulates two invocations of {@link Comparable#compareTo(Object)}; once for each boundary.
	 * It returns {@code true} if and only if {@link Comparable#compareTo(Object) compareTo(getBegin())} returns a nonnegative number
	 * and {@link Comparable#compareTo(Object) compareTo(getEnd())} returns a negative number.
	 * 
	 * <p>Like {@link #contains(Object)}, this method first ensures through {@link #mustApplyBegin()} and {@link #mustApplyEnd()} that the requested boundaries apply.
	 * 
	 * @param obj The object to compare this range's boundaries against.
	 * @return Whether the interval induced by this range contains the given object.
	 */
	public boolean contains(Comparable<T> obj) {
		// Begin is inclusive and end is exclusive. With 1..10: 1 is true, 9 is true, 10 is false.
		return (!this.mustApplyBegin() || obj.compareTo(this.getBegin()) >= 0) &&
				(!this.mustApplyEnd() || obj.compareTo(this.getEnd()) < 0);
	}
}
