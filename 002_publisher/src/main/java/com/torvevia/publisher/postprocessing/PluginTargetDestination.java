/*
 * Pairs a destination name with a distribution mode, and the mode setter validates each value it
 * is given.
 */
package com.torvevia.publisher.postprocessing;

import com.crystaldecisions.sdk.exception.SDKException;

public class PluginTargetDestination
{
	private String m_destinationName;
	private int m_distributionMode;

    /**
     * Leaves the name null and the mode 0, a value the setter itself would not accept.
     */
    public PluginTargetDestination( ) { }
    
    public PluginTargetDestination( String destinationName, int distributionMode ) throws SDKException
    {
        setDestinationName( destinationName );
        setDistributionMode( distributionMode );
    }

    /**
     * Package-private, so only code in this package can change the name after construction.
     */
    void setDestinationName( String destinationName )
    {
        m_destinationName = destinationName;
    }
    
	public void setDistributionMode( int distributionMode ) throws SDKException
	{
        // only distribution modes 1 and 2 are accepted
        if ( distributionMode != 1 && distributionMode != 2 )
            throw new SDKException.InvalidArg( );
		m_distributionMode = distributionMode;
	}
    
    public String getDestinationName( )
    {
        return m_destinationName;
    }
    
	public int getDistributionMode( )
	{
		// Holds 1 or 2 once set through the setter, or 0 from the no-argument constructor.
		return m_distributionMode;
	}
}
