package com.dravivo.connectionbus.retrieve.query.oql;

public class OrderByTerm implements Cloneable {

	public enum OrderByType {
		/**
		 * Order in ascending order, where lower values are before higher values
		 */
		ASCENDING,

		/**
		 * Order in descending order, where higher values are before lower values
		 */
		DESCENDING
	}

	private OrderByType direction = OrderByType.ASCENDING;
	private SelectColumn field;

	public OrderByTerm(SelectColumn sort) {
		this.field = sort;
	}

	/**
	 * @return the direction in which the results should be ordered
	 */
	public OrderByType getDirection() {
		return this.direction;
	}

	/**
	 * @return the column on which the results are ordered. {@code null} if the results are not ordered on a particular
	 * column
	 */
	public SelectColumn getField() {
		return this.field;
	}

	/**
	 * @param direction the direction in which the results should be ordered
	 */
	public OrderByTerm setDirection(OrderByType direction) {
		this.direction = direction;
		return this;
	}

	/**
	 * @param sort the column which should be ordered
	 */
	public OrderByTerm setField(SelectColumn sort) {
		this.field = sort;
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.direction == null) ? 0 : this.direction.hashCode());
		result = prime * result + ((this.field == null) ? 0 : this.field.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		OrderByTerm other = (OrderByTerm)obj;
		if (this.direction != other.direction) {
			return false;
		}
		if (this.field == null) {
			if (other.field != null) {
				return false;
			}
		} else if (!this.field.equals(other.field)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		String result = "";
		result += String.valueOf(getField());
		if (getDirection() == OrderByTerm.OrderByType.ASCENDING) {
			result += " ASC";
		} else if (getDirection() == OrderByTerm.OrderByType.DESCENDING) {
			result += " DESC";
		}
		return result;
	}

	@Override
	public OrderByTerm clone() {
		OrderByTerm clone = new OrderByTerm(this.field.clone());
		clone.direction = this.direction;
		return clone;
	}

}
