package com.torvevia.publisher.dynamicrecipients;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * This interface abstracts the functionality of getting recipients. The implementation of this interface could be anything that merely returns a resultset with username/addresses of recipients. Typically a database query
 * but also dynamically generated (i.e. a report that contains information on each available recipienct at the time)
 */
public interface IDataProvider extends Serializable {
  /**
   * Perform the recipient data query
   * 
   * @param context
   *            - IDataProviderContext object holding required state information
   * @return java.sql.ResultSet resultset describing the recipients Field names specified in documentation
   * @throws SQLException
   * @throws Exception
   */
  public ResultSet getRecipients(IDataProviderContext context) throws SQLException, Exception;

  /**
   * Gets list of available data sources
   * 
   * @param context
   * @return List containing String Source Name or null when not supported
   * @throws SQLException
   * @throws Exception
   */
  public List getSources(IDataProviderContext context) throws SQLException, Exception;

  /**
   * Return true if this data provider is a non-blocking type. This would be true if the getRecipients call returned immediately without waiting for all recipient data.
   * 
   * @return true if keep alive, false if can be terminated
   * @throws SQLException
   * @throws Exception
   */
  public boolean keepAlive() throws SQLException, Exception;

  /**
   * Ensure the data provider no longer holds any resources
   * 
   * @throws SQLException
   * @throws Exception
   */
  public void close() throws SQLException, Exception;
}
