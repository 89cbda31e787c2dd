/*
 * Literal wrapping an identifier object, printed with the identifier's own toString and reporting
 * a null primitive type. Equality covers the identifier together with the inherited alias and
 * operator type.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

public class ValueIdentifier extends Value {

  private IDravivoIdentifier value;

  public ValueIdentifier(final IDravivoIdentifier value) {
    this.value = value;
  }

  public IDravivoIdentifier getValue() {
    return value;
  }

  /**
   * The clone shares the identifier reference itself; copyTo copies only the alias and operator
   * type.
   */
  @Override
  public Value clone() {
    final ValueIdentifier result = new ValueIdentifier(value);
    copyTo(result);
    return result;
  }

  /**
   * Checks the class before delegating, then compares identifiers, with null matching only null.
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    if (!super.equals(obj)) {
      return false;
    }

    final ValueIdentifier that = (ValueIdentifier) obj;
    if (value != null) {
      return value.equals(that.value);
    } else {
      return that.value == null;
    }
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (value != null ? value.hashCode() : 0);
    return result;
  }

  /**
   * Body text and value text are the same identifier string.
   */
  @Override
  protected void toString(final StringBuilder sb) {
    sb.append(value.toString());
  }

  @Override
  public String toValueString() {
    return value.toString();
  }

  @Override
  public IMetaPrimitive.PrimitiveType getPrimitiveType() {
      return null;
  }
}
