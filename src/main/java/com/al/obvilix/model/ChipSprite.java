package com.al.obvilix.model;

public class ChipSprite extends Sprite{
	private String pid="";
	public int amount=0;
	public int chipFace=0;
	public int chipPos=0;
	
	/**
	 * x, y and z are amount, chip face and chip position, the order NetMessage passes them.
	 */
	public ChipSprite(String id,int x,int y,int z){
		pid=id;
		amount=x;
		chipFace=y;
		chipPos=z;
	}
	
	public String getPid(){
		return pid;
	}
	
	/**
	 * True only when both owner id and face match.
	 */
	public boolean matches(String id,int face){
		return (pid.equals(id)) && (chipFace==face);
	}
	
	public void addAmount(int value){
		amount+=value;
	}
	
	@Override
	public String toString(){
		return pid+"***************"+chipFace+"*****"+amount;		
	}
	
}
