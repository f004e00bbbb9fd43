/*
 * A chip stack owned by pid, with an amount, face and position; NetMessage holds the JSON keys for
 * these.
 */
package com.al.obvilix.model;

public class ChipSprite extends Sprite{
	private String pid="";
	public int amount=0;
	public int chipFace=0;
	public int chipPos=0;
	
	public ChipSprite(String id,int amount,int chipFace,int chipPos){
		pid=id;
		this.amount=amount;
		this.chipFace=chipFace;
		this.chipPos=chipPos;
	}
	
	public String getPid(){
		return pid;
	}
	
	/**
	 * Position and amount are ignored, so two stacks match on owner and face alone.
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
