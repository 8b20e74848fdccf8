package com.torvevia.publisher.dynamicrecipients;

import com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableMappings;

/**
 * This interface abstracts the functionality of dynamic personalization matching.
 */
public interface IDataProviderPersonalizationMapper {
  /**
   * Update mappings with personalization informaiton
   * 
   * @param context
   *            - IDataProviderContext object holding required state information
   * @param mappings
   * @param userName
   * @param userAddr
   * @param userId
   * @return true if updated
   * @throws Exception
   */
  public boolean updateMappings(IDataProviderContext context, IPersonalizationVariableMappings mappings, String userName, String userAddr, int userId) throws Exception;

  /**
   * Ensure the mapper no longer holds any resources
   * 
   * @throws Exception
   */
  public void close() throws Exception;
}
