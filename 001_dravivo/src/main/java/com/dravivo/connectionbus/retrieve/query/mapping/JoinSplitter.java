/*
 * Splits an object/association/object path into one join clause element per
 * object-association-object step, each with the given join operator, and registers each step in
 * the query mapper store as a join part. Only paths of odd length are split; isExtended reports
 * afterwards whether a split was applied.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.Location;

import java.util.ArrayList;
import java.util.List;

public class JoinSplitter
{
	private JoinOperator.JoinOperatorType joinOperatorType;
	private Location location;
	private IQueryMapperStore queryMapperStore;
	private List<JoinClauseElement> splittedJoinClauseElements;
	private boolean isExtended;

	public JoinSplitter( IQueryMapperStore queryMapperStore, JoinOperator.JoinOperatorType joinOperatorType, Location location, 
			List<JoinClauseElement> splittedJoinClauseElements )
	{
		this.queryMapperStore = queryMapperStore;
		this.joinOperatorType = joinOperatorType;
		this.location = location;
		this.splittedJoinClauseElements = splittedJoinClauseElements;
	}
	
	/**
	 * Walks the path two elements at a time. For a/r/b/s/c (size 5), i takes 0 and 2, giving a/r/b
	 * and b/s/c, and the loop stops when i reaches 4. An even size leaves the list as passed in,
	 * possibly null. A size of 1 adds nothing yet still marks the splitter as extended.
	 */
	public List<JoinClauseElement> split()
	{
		int locationSize = location.size();
		int eindstation = locationSize - 1;
		if ( locationSize % 2 == 1 )
		{
			// Ok, we can split the join addition.
			for ( int i = 0; i != eindstation; i += 2 )
			{
				String parent = location.get( i );
				String child = location.get( i + 2 );
				StringBuilder dottedPath = new StringBuilder();
				dottedPath.append( parent ).append( '/' ).append( location.get( i + 1 ) )
						.append( '/' ).append( child );
				JoinClauseElement joinClauseElement = new JoinClauseElement( joinOperatorType );
				FromLocation fromLocation = new FromLocation( dottedPath.toString() );
				joinClauseElement.setFromLocation( fromLocation );
				if ( splittedJoinClauseElements == null )
				{
					// The list is created only when the first element is added, so callers may
					// pass null.
					splittedJoinClauseElements = new ArrayList<>();
				}
				
				splittedJoinClauseElements.add( joinClauseElement );
				
				queryMapperStore.putJoinPartFromLocation( fromLocation.getUniqueName(), fromLocation );
			}
			isExtended = true;
		}
		else
		{
			isExtended = false;
		}
		return splittedJoinClauseElements;
	}

	public boolean isExtended()
	{
		return isExtended;
	}
}
