/*
 * Holds one channel's fields. ChannelInfoViewActivity builds one from the page's script call and
 * flattens it into result extras. The status is not set by either constructor, only through
 * setStatus. Both constructors are package-private, so instances are created inside this package.
 */
package com.calladex.thechannermusictv;

// Holds the data of a channel
public class Channel
{
	private String 	channelStatus;
	private String 	videoURL;
	private int		channelID;
	private String	smallInfoURL;
	private String 	largeInfoURL;
	private String	channelName;
	private boolean	channelIsFav;
	
	Channel() {}
	
	Channel (String videoURL, int channelID, String smallInfoURL, String largeInfoURL, String cName, boolean channelIsFav)
	{	
		this.videoURL = videoURL;
		this.channelID = channelID;
		this.smallInfoURL = smallInfoURL;
		this.largeInfoURL = largeInfoURL;
		channelName = cName;
		this.channelIsFav = channelIsFav;
	}
	
	public String getVideoUrl()
	{
		return videoURL;
	}
	public void setVideoUrl(String videoURL)
	{
		this.videoURL = videoURL;
	}
	
	public int getID()
	{
		return channelID;
	}
	public void setID(int channelID)
	{
		this.channelID = channelID;
	}
	
	public String getSmallInfoUrl()
	{
		return smallInfoURL;
	}
	public void setSmallInfoUrl(String smallInfoURL)
	{
		this.smallInfoURL = smallInfoURL;
	}
	
	public String getLargeInfoUrl()
	{
		return largeInfoURL;
	}
	public void setLargeInfoUrl(String largeInfoURL)
	{
		this.largeInfoURL = largeInfoURL;
	}

	public String getName() {
		return channelName;
	}
	public void setName(String channelName) {
		this.channelName = channelName;
	}

	public boolean isFav() {
		return channelIsFav;
	}
	public void setIsFav(boolean isFav) {
		this.channelIsFav = isFav;
	}
	
	public String getStatus() {
		return channelStatus;
	}
	public void setStatus(String newChannelStatus) {
		this.channelStatus = newChannelStatus;
	}
}
