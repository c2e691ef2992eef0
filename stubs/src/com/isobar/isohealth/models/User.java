/* Stand-in for the isohealth RunKeeper model (levelcap/isohealth, not on Maven Central): the Health Graph user resource. */
package com.isobar.isohealth.models;

public class User {
	private String fitness_activities;
	private Integer userID;
	private String weight;

	public String getFitness_activities() { return fitness_activities; }
	public void setFitness_activities(String fitness_activities) { this.fitness_activities = fitness_activities; }
	public void setUserID(Integer userID) { this.userID = userID; }
	public void setWeight(String weight) { this.weight = weight; }
}
