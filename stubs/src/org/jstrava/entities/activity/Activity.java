/* Stand-in for JStrava's activity entity (org.jstrava:jstrava, not on Maven Central): a bean with the fields the app sets and reads. */
package org.jstrava.entities.activity;

public class Activity {
	private String name;
	private String type;
	private String start_date;
	private String start_date_local;
	private int elapsed_time;
	private float distance;
	private float calories;
	private float average_speed;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getStart_date() { return start_date; }
	public void setStart_date(String start_date) { this.start_date = start_date; }
	public String getStart_date_local() { return start_date_local; }
	public void setStart_date_local(String start_date_local) { this.start_date_local = start_date_local; }
	public int getElapsed_time() { return elapsed_time; }
	public void setElapsed_time(int elapsed_time) { this.elapsed_time = elapsed_time; }
	public float getDistance() { return distance; }
	public void setDistance(float distance) { this.distance = distance; }
	public float getCalories() { return calories; }
	public void setCalories(float calories) { this.calories = calories; }
	public float getAverage_speed() { return average_speed; }
	public void setAverage_speed(float average_speed) { this.average_speed = average_speed; }
}
