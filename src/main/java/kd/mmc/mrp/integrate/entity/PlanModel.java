package kd.mmc.mrp.integrate.entity;

public class PlanModel {
}
