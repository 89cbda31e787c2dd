/*
 * Models one OQL function call as an ordered list of arguments, some of which are nested
 * SelectColumns, and acts itself as a SelectColumn so that functions can nest inside each other.
 * Arguments are appended with addItem. Those added through the SelectColumn overload also go into
 * a second list, which drives result typing, security column collection and the in-place editing
 * iterator. getPrimitiveType derives the result type from the function type or the first nested
 * column unless a type was set explicitly. toString renders the call text, and clone copies the
 * argument list while cloning each nested column.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * ExtendedFunction add a nested structure to a SelectColumn. A function can have some 
 * ordinary fields or other fields that are again a function type. For example,
 * CAST(SUBSTRING('TESTBANANA', 5, 5) AS STRING(5))
 */
public class ExtendedFunction
  implements SelectColumn, Iterable<Object>, Cloneable {

  /**
   * List of objects to hold the contents of a function
   */
  List<Object> content = new ArrayList<Object>();

  /**
   * SelectColumns for quick access.  This is a subset of all values in the content list
   */
  private List<SelectColumn> selectColumns;

  /**
   * The function name, used for custom defined functions. If a function type is set,
   * functionType takes precedence over functionName.
   */
  private String functionName;

  /**
   * Known functions with special meaning in OQL  
   */
  public enum FunctionType {
    CAST,       // CAST(2 AS LONG)
    DATEPART,   // DATEPART('y', '2016-12-13')
    DATEDIFF,   // DATEDIFF('d', '2016-09-13', '2016-12-13')
    ROUND,      // ROUND({1} TO 3)
    COALESCE,     
    RANGEBEGIN, // RANGEBEGIN(this)
    RANGEEND,   // RANGEEND(this)
    LENGTH,     // LENGTH( '50' ) 
    LEFT,       // LEFT(fieldname,5)
  }
  private FunctionType functionType;

  private SelectColumn.OperatorType operatorType;
  private String alias;
  private IMetaPrimitive.PrimitiveType primitiveType;

  public ExtendedFunction( String functionName ) {
    this.functionName = functionName;
  }
  
  public ExtendedFunction( FunctionType functionType ) {
    this.functionType = functionType;
  }
  
  @Override
  public String getAlias() {
    return this.alias;
  }

  @Override
  public String getUniqueName() {
    return this.alias;
  }

  @Override
  public OperatorType getOperatorType() {
    return this.operatorType;
  }

  /**
   * Lazily creates the column list, then stores the column both there and, through the Object
   * overload, in content, so the two lists keep the same relative order.
   */
  public ExtendedFunction addItem( SelectColumn selectColumn ) {
    if(selectColumns == null )
      this.selectColumns = new ArrayList<SelectColumn>();
    this.selectColumns.add(selectColumn);
    return addItem( (Object)selectColumn );
  }

  /**
   * Java picks the overload by static type, so a SelectColumn passed as Object lands only in
   * content and is ignored by getPrimitiveType, getSecurityColumnNames and
   * getSelectColumnsIterator.
   */
  public ExtendedFunction addItem( Object object ) {
    this.content.add(object);
    return this;
  }

  /**
   * Returns an empty iterator when no column was added. Otherwise it returns a wrapper that only
   * navigates and replaces, so columns can be swapped in place while content and selectColumns
   * stay aligned.
   */
  public ListIterator<SelectColumn> getSelectColumnsIterator() {
    ListIterator<SelectColumn> listIterator;
    if(this.selectColumns == null) {
      listIterator = Collections.<SelectColumn>emptyListIterator();
    } else {
      final ListIterator<SelectColumn> ownerListIterator = this.selectColumns.listIterator();
      listIterator = new ListIterator<SelectColumn>() {
        SelectColumn currentSelectColumn = null;

        @Override
        public void add(SelectColumn e) {
          throw new java.lang.UnsupportedOperationException();
        }

        @Override
        public boolean hasNext() {
          return ownerListIterator.hasNext();
        }

        @Override
        public boolean hasPrevious() {
          return ownerListIterator.hasPrevious();
        }

        @Override
        public SelectColumn next() {
          this.currentSelectColumn = ownerListIterator.next();
          return this.currentSelectColumn;
        }

        @Override
        public int nextIndex() {
          throw new java.lang.UnsupportedOperationException();
        }

        @Override
        public SelectColumn previous() {
          this.currentSelectColumn = ownerListIterator.previous();
          return this.currentSelectColumn;
        }

        @Override
        public int previousIndex() {
          throw new java.lang.UnsupportedOperationException();
        }

        @Override
        public void remove() {
          throw new java.lang.UnsupportedOperationException();
        }

        @Override
        public void set(SelectColumn e) {
          // set must follow a call to next or previous. It replaces the first content entry equal
          // to that element, then the same slot in selectColumns.
          ExtendedFunction.this.content.set(
              ExtendedFunction.this.content.indexOf(this.currentSelectColumn), e);
          ownerListIterator.set(e);
        }

      };
    }
    return listIterator;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if(this.operatorType != null) {
      sb.append(this.operatorType.toString());
      sb.append(' ');
    }
    if( this.functionType != null ) {
      sb.append( this.functionType );
    } else {
      sb.append( this.functionName );
    }
    sb.append('(');
    String separator;
    // CAST and custom functions separate arguments with a space, and the listed functions use a
    // comma. For example, LEFT over arguments rendering as x and 5 gives LEFT(x, 5), while a
    // custom fn over a and b gives fn(a b).
    if(functionType == null) 
      separator = " ";
    else
      switch(functionType) {
      case DATEDIFF:
      case DATEPART:
      case ROUND:
      case LENGTH:
      case COALESCE:
      case RANGEBEGIN:
      case RANGEEND:
      case LEFT:
        separator = ", ";
        break;
      default:
        separator = " ";
      }
    // The first argument is written bare and each later one gets the separator in front of it, so
    // an empty content gives name().
    Iterator<Object> iterator = this.content.iterator();
    if(iterator.hasNext()) {
      sb.append(iterator.next());
    }
    while(iterator.hasNext()) {
      sb.append(separator).append(iterator.next());
    }
    sb.append(')');
    return sb.toString();
  }

  @Override
  public ExtendedFunction setAlias( String alias ) {
    this.alias = alias;
    return this;
  }

  @Override
  public ExtendedFunction setOperatorType( OperatorType operatorType ) {
    this.operatorType = operatorType;
    return this;
  }

  @Override
  public ExtendedFunction clone() {
    ExtendedFunction theClone;
    try {
      // Object.clone copies every field shallowly, including the content reference, so the lists
      // are replaced below before anything is added.
      theClone = (ExtendedFunction) super.clone();
    } catch(CloneNotSupportedException error) {
      throw new InternalError(error.getLocalizedMessage()); // should never happen because this class implements Cloneable
    }
    theClone.functionName = functionName;
    theClone.alias = this.alias;
    theClone.operatorType = this.operatorType;
    
    theClone.functionType = functionType;
    theClone.functionName = functionName;
    // Reset so that the addItem calls below build a fresh column list for the copy instead of
    // appending to the original's list.
    theClone.selectColumns = null;
    
    theClone.content = new ArrayList<Object>(); // prevents updates on the original
    for(Object functionElement : content) {
      if(functionElement instanceof SelectColumn) {
        // Nested columns are cloned through the SelectColumn overload, so the copy's column list
        // is rebuilt in the same order. Other arguments, such as literals, are shared by
        // reference.
        theClone.addItem(((SelectColumn)functionElement).clone());
      } else {
        theClone.addItem(functionElement);
      }
    }
    return theClone;
  }

  
  public ExtendedFunction setFunctionName( String functionName ) {
    this.functionName = functionName;
    return this;
  }
  
  public String getFunctionName() {
    return functionName;
  }

  @Override
  public Iterator<Object> iterator() {
    return this.content.iterator();
  }
  
  @Override
  public IMetaPrimitive.PrimitiveType getPrimitiveType() {
    if( primitiveType != null)
      return primitiveType;
    
    IMetaPrimitive.PrimitiveType selectColumnPrimitiveType = null;
    // Only the first nested column is consulted. Its type is the fallback result and the input
    // type for ROUND.
    if ( this.selectColumns != null && this.selectColumns.size() > 0 ) {
      SelectColumn firstColum = selectColumns.get( 0 );
      selectColumnPrimitiveType = firstColum.getPrimitiveType(); 
    }
    
    if(functionType != null )
      switch( functionType ) {
        case DATEDIFF:
        case LENGTH:
          return IMetaPrimitive.PrimitiveType.Long; 
        case DATEPART: 
          return IMetaPrimitive.PrimitiveType.Integer;
        // For example, ROUND over a Decimal column returns Decimal, while ROUND over a Long
        // column, or with no nested column, returns Float.
        case ROUND:
          // a decimal parameter keeps its type, any other parameter type results in a float
          if (selectColumnPrimitiveType != IMetaPrimitive.PrimitiveType.Decimal) {
            return IMetaPrimitive.PrimitiveType.Float;
          }
          break;
        case CAST:{
          return getCastToType(); // CAST can cast from any input type to anything
        }
        default:
          break;
      
      }
    
    
    
    // Custom functions and types without a rule, such as COALESCE, LEFT or RANGEBEGIN, take the
    // first column's type, or null when no column was added.
    return selectColumnPrimitiveType;
    
  }

  private IMetaPrimitive.PrimitiveType getCastToType() {
    // The target type must sit at index 1 of content as a DataType, so CAST needs at least two
    // arguments. Anything else throws, with the rendered call in the message.
    if( content != null && content.size() > 1 ) {
      Object  lastElement = content.get(1);
      if( lastElement instanceof DataType ) {
        DataType dataType = (DataType) lastElement;
        return dataType.toPrimitiveType();
      }
    }
    throw new ConnectionBusRuntimeException( "Unknown type to cast to: '" + this + "'" );
  }

  public FunctionType getFunctionType() {
    return functionType;
  }
  
  public ExtendedFunction setPrimitiveType( IMetaPrimitive.PrimitiveType primitiveType ) {
    this.primitiveType = primitiveType;
    return this; 
  }

  @Override
  public Set<SelectColumnInfo> getSecurityColumnNames() {
    // With no nested columns the result is an empty set, not null.
    Set<SelectColumnInfo> securityColumnNames;
    securityColumnNames = new LinkedHashSet<SelectColumnInfo>();
    if(selectColumns != null) {
      Set<SelectColumnInfo> subNames;
      for(SelectColumn selectColumn : selectColumns) {
        subNames = selectColumn.getSecurityColumnNames();
        // A null from any nested column makes the whole result null, discarding the names already
        // collected.
        if(subNames == null) {
          securityColumnNames = null;
          break;
        } else {
          securityColumnNames.addAll(subNames);
        }
      }
    }
    return securityColumnNames;
  }
}
