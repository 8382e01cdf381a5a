/*
 * Holds one roller ad block: its id, its click and skip times in seconds, and an ordered list of
 * campaigns. It is built either from a parsed MRGSMap or from a stored entity, and converts back
 * to an MRGSMap that uses the same keys. fromMRGSMap reads the times as decimal strings and keeps
 * only the campaigns that Campaign.fromMRGSMap turns into a non-null result. fromRollerAdsEntity
 * copies only the id and the campaigns, so both times stay at 0.
 */
package games.my.mrgs.showcase.internal.data;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.showcase.internal.data.storage.CampaignEntity;
import games.my.mrgs.showcase.internal.data.storage.RollerAdsEntity;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RollerAds
{
  private static final String    TAG = RollerAds.class.getSimpleName();

  private String id = "";

  private int clickTimeSeconds = 0;

  private int skipTimeSeconds = 0;

  private List<Campaign> campaigns = Collections.emptyList();

  @NonNull
  public static RollerAds fromMRGSMap( MRGSMap data )
  {
    RollerAds rollerAds = new RollerAds();

    if (data != null)
    {
      // A missing key sets id to null, which getId and toMRGSMap both handle.
      rollerAds.id = (String)data.get( "id" );

      String click_time = (String)data.get( "click_time" );
      String skip_time  = (String)data.get( "skip_time" );

      // Empty or missing values leave 0; a non-numeric string makes Integer.parseInt throw
      // NumberFormatException, which is not caught here.
      if (MRGSStringUtils.isNotEmpty( click_time )) rollerAds.clickTimeSeconds = Integer.parseInt( click_time );
      if (MRGSStringUtils.isNotEmpty( skip_time )) rollerAds.skipTimeSeconds = Integer.parseInt( skip_time );

      MRGSList data_campaigns = (MRGSList)(data.get( "campaigns" ));

      StringBuilder campaignsList = new StringBuilder();

      if (data_campaigns != null)
      {
        rollerAds.campaigns = new ArrayList<>( data_campaigns.size() );
        for (Object campaignMap : data_campaigns)
        {
          // Each element is cast to MRGSMap, and elements that parse to null are dropped, so the
          // list can be shorter than the source.
          Campaign campaign = Campaign.fromMRGSMap( (MRGSMap)campaignMap );
          if (campaign != null)
          {
            campaignsList.append( campaign.getId() ).append( ", " );
            rollerAds.campaigns.add( campaign );
          }
        }
      }

      // Logs the kept campaign ids, each followed by ", ".
      MRGSLog.vp( TAG + " campaigns: " + campaignsList );
    }
    return rollerAds;
  }

  @NonNull
  public static RollerAds fromRollerAdsEntity( @NonNull RollerAdsEntity rollerAdsEntity )
  {
    RollerAds rollerAds = new RollerAds();

    rollerAds.id = rollerAdsEntity.getId();

    List<CampaignEntity> campaignEntities = rollerAdsEntity.getCampaigns();
    rollerAds.campaigns = new ArrayList<>( campaignEntities.size() );
    for (CampaignEntity campaignEntity : campaignEntities)
    {
      rollerAds.campaigns.add( Campaign.fromCampaignEntity( campaignEntity ) );
    }

    return rollerAds;
  }

  @NonNull
  public String getId()
  {
    return id == null ? "" : id;
  }

  @NonNull
  public List<Campaign> getCampaigns()
  {
    // Returns a copy, so changes to the result do not affect the stored list.
    return new ArrayList<>( campaigns );
  }

  @NonNull
  public Campaign removeCampaign( int index )
  {
    // Removes the campaign from the stored list itself and shifts later campaigns down by one; an
    // index outside 0 to size - 1 throws.
    return campaigns.remove( index );
  }

  public int getCampaignsSize()
  {
    return campaigns.size();
  }

  @NonNull
  public MRGSMap toMRGSMap()
  {
    MRGSMap rollerAds = new MRGSMap();

    if (id != null) rollerAds.put( "id", id );
    // The times are written as strings, matching what fromMRGSMap parses.
    rollerAds.put( "click_time", String.valueOf( clickTimeSeconds ) );
    rollerAds.put( "skip_time", String.valueOf( skipTimeSeconds ) );

    // The campaigns key is left out when the list is empty, and fromMRGSMap reads that back as an
    // empty list.
    if (campaigns.size() > 0)
    {
      MRGSList data_campaigns = new MRGSList( campaigns.size() );
      for (Campaign campaign : campaigns)
      {
        data_campaigns.add( campaign.toMRGSMap() );
      }

      rollerAds.put( "campaigns", data_campaigns );
    }

    return rollerAds;
  }
}
