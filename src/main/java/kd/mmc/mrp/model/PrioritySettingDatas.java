package kd.mmc.mrp.model;

public class PrioritySettingDatas {
}
