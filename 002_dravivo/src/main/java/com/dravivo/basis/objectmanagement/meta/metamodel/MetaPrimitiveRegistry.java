package com.dravivo.basis.objectmanagement.meta.metamodel;

import com.dravivo.basis.objectmanagement.DravivoObjectMember;
import com.dravivo.basis.objectmanagement.member.DravivoBinaryImpl;
import com.dravivo.basis.objectmanagement.member.DravivoBooleanImpl;
import com.dravivo.basis.objectmanagement.member.DravivoDateTimeImpl;
import com.dravivo.basis.objectmanagement.member.DravivoDecimalImpl;
import com.dravivo.basis.objectmanagement.member.DravivoEnumImpl;
import com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl;
import com.dravivo.basis.objectmanagement.member.DravivoIntegerImpl;
import com.dravivo.basis.objectmanagement.member.DravivoLongImpl;
import com.dravivo.basis.objectmanagement.member.DravivoStringImpl;
import com.dravivo.core.CoreRuntimeException;

import org.osgi.service.component.annotations.Component;

/**
 * Makes the member that holds the value of a primitive, by the primitive's type.
 */
@Component(service = MetaPrimitiveRegistry.class)
public class MetaPrimitiveRegistry {

	/**
	 * An autonumber is held as a Long; a date and time as a member that knows whether it is
	 * localized; a file document's contents as any other binary.
	 */
	public DravivoObjectMember<?> createDravivoObjectMember(MetaPrimitive metaPrimitive) {
		switch (metaPrimitive.getType()) {
		case AutoNumber:
		case Long:
			return new DravivoLongImpl(metaPrimitive);
		case Binary:
			return new DravivoBinaryImpl(metaPrimitive);
		case Boolean:
			return new DravivoBooleanImpl(metaPrimitive);
		case DateTime:
			return new DravivoDateTimeImpl(metaPrimitive);
		case Decimal:
			return new DravivoDecimalImpl(metaPrimitive);
		case Enum:
			return new DravivoEnumImpl(metaPrimitive);
		case HashString:
			return new DravivoHashStringImpl(metaPrimitive);
		case Integer:
			return new DravivoIntegerImpl(metaPrimitive);
		case String:
			return new DravivoStringImpl(metaPrimitive);
		default:
			throw new CoreRuntimeException("No member for primitive '" + metaPrimitive.getName() + "' of type " + metaPrimitive.getType());
		}
	}
}
