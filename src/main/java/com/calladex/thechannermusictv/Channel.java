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
	
	Channel (String videoURL2, int channelID2, String smallInfoURL2, String largeInfoURL2, String cName, boolean channelIsFav2)
	{	
		videoURL = videoURL2;
		channelID = channelID2;
		smallInfoURL = smallInfoURL2;
		largeInfoURL = largeInfoURL2;
		channelName = cName;
		channelIsFav = channelIsFav2;
	}
	
	public String getVideoUrl()
	{
		return videoURL;
	}
	public void setVideoUrl(String videoURL2)
	{
		videoURL = videoURL2;
	}
	
	public int getID()
	{
		return channelID;
	}
	public void setID(int channelID2)
	{
		channelID = channelID2;
	}
	
	public String getSmallInfoUrl()
	{
		return smallInfoURL;
	}
	public void setSmallInfoUrl(String smallInfoURL2)
	{
		smallInfoURL = smallInfoURL2;
	}
	
	public String getLargeInfoUrl()
	{
		return largeInfoURL;
	}
	public void setLargeInfoUrl(String largeInfoURL2)
	{
		largeInfoURL = largeInfoURL2;
	}

	public String getName() {
		return channelName;
	}
	public void setName(String channelName2) {
		channelName = channelName2;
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
