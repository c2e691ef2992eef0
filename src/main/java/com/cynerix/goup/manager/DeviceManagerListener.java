/*
 * Callback base class for device events, in which every method has an empty body, so a subclass
 * overrides only the events it handles and the rest do nothing. Most methods report an outcome
 * through a single boolean, some also carry the BluetoothDevice concerned, and a few carry a raw
 * byte array, a String or a numeric reading instead.
 */
package com.cynerix.goup.manager;

import android.bluetooth.BluetoothDevice;

public class DeviceManagerListener {

	public void onDeviceDiscover(boolean done, BluetoothDevice bd) {
	}

	public void onDeviceConnect(boolean done, BluetoothDevice bd) {
	}

	public void onDeviceLink(boolean done, BluetoothDevice bd) {
	}

	public void onDeviceTimeout() {
	}

	public void onDataSync(boolean done) {
	}

	public void onDataDelete(boolean done) {
	}

	public void onSettingsSync(boolean done) {
	}

	public void onAllSettingsGet(boolean done) {
	}

	/**
	 * The level arrives as a plain int; nothing here checks or limits its range.
	 */
	public void onBatteryLevelUpdate(int value) {
	}

	public void onCalibrationSync(boolean done) {
	}

	public void onStrideSucessSet(boolean done) {
	}

	public void onServiceConnect() {
	}

	public void onServiceDisconnect() {
	}

	public void onDeviceConected(String data) {
	}

	/**
	 * Overloaded with the String form below; a subclass must override each signature it wants,
	 * since overriding one leaves the other empty.
	 */
	public void onDeviceDisconected() {
	}

	public void onDeviceDisconected(String nodevice) {
	}

	public void onDeviceUnlink(boolean done) {
	}

	public void onDevicePairError() {
	}

	public void onLinklossOccur() {
	}

	public void onServiceDiscover(boolean f) {
	}

	public void onCaloriesSync(boolean done) {
	}

	public void onUsernameSync(boolean done) {
	}

	public void onBleVersionUpdate(String value) {
	}
	
	public void onRequestUpgrade(boolean done) {
	}

	public void onUpgradeTimeout() {
	}
	
	public void onEndUpgrade(boolean done) {
	}
	
	public void onSendUpgrade() {
	}
	public void onStartHeartRateMonitor(boolean done) {
	}
	
	public void onStopHeartRateMonitor(boolean done) {
	}
	
	public void onDeviceBusy(){
	}
	
	public void onGetSettings0(boolean done){
	}
	
	public void onGetSettings1(boolean done){
	}

	public void onGetSettings2(boolean done){
	}
	
	public void onSetSettings0(boolean done){
	}
	
	public void onSetSettings1(boolean done){
	}
	
	public void onSetSettings2(boolean done){
	}

	public void onStartExercise(boolean done){
	}

	public void onStopExercise(boolean done){
	}
	
	public void onSaveExercise(boolean done){
	}
	
	public void onGpsGetBasic(boolean done){
	}
	
	public void onGpsGetFile(boolean done){
	}
	
	public void onGetTrackRecord(boolean done){
	}

	/**
	 * These three sensor callbacks share one signature: the outcome flag, the source device and
	 * the raw bytes, which are passed on without being parsed here.
	 */
	public void onUpdateHRM(boolean done, BluetoothDevice bd,byte data[]){
	}

	public void onUpdateBIKE(boolean done, BluetoothDevice bd,byte data[]){
	}

	public void onUpdateSHOES(boolean done, BluetoothDevice bd,byte data[]){
	}
	
	public void onSendVibration(boolean b){
	}

	public void onSetReminder(boolean b) {
	}

	public void onSetEvent(boolean b) {
	}

	public void onHeartRateSettingsSync(boolean b) {
	}
	/**
	 * Callback when the device GPS position is updated.
	 * @param latitude
	 * @param longitute
	 */
	public void onGPSUpdated(double latitude, double longitute) {

	}

	/**
	 * Callback of the device GPS speed.
	 * @param speed
	 */
	public void onSpeedUpdated(double speed) {
	
	}

	/**
	 * Last callback in the set; like the rest, it is a no-op until overridden.
	 */
	public void onSetWeather(boolean b) {
	}
	
}
