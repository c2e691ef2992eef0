/* Stand-in for the isohealth RunKeeper model (levelcap/isohealth, not on Maven Central): a new fitness activity to post. */
package com.isobar.isohealth.models;

public class NewFitnessActivity {
	private String type;
	private String start_time;
	private Double duration;
	private Double total_calories;
	private Integer average_heart_rate;
	private String notes;

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getStart_time() { return start_time; }
	public void setStart_time(String start_time) { this.start_time = start_time; }
	public Double getDuration() { return duration; }
	public void setDuration(Double duration) { this.duration = duration; }
	public Double getTotal_calories() { return total_calories; }
	public void setTotal_calories(Double total_calories) { this.total_calories = total_calories; }
	public Integer getAverage_heart_rate() { return average_heart_rate; }
	public String getNotes() { return notes; }
	public void setNotes(String notes) { this.notes = notes; }
}
