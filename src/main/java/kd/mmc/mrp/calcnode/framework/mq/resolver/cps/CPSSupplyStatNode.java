package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.BiConsumer;

import kd.bos.exception.KDBizException;

public class CPSSupplyStatNode {
	
	private Integer supplyRowIdx;
	private BigDecimal maxQty, finishQty, completeQty;
	//来自于内部匹配需求的消耗量
	private BigDecimal consumeQty4Dep = BigDecimal.ZERO;
	//组件需求消耗的量
	private BigDecimal consumeQty4BOM = BigDecimal.ZERO;
	
	//来自于内部匹配需求的所有消耗量的汇总
	private BigDecimal consumeQty4DepSupply = BigDecimal.ZERO;
	//虚拟的内部匹配需求的消耗量
	private BigDecimal virtualConsumeQty4DepSupply = BigDecimal.ZERO;
	
	private Map<Integer, Map<String, BigDecimal>> consumeQty4Deps = new HashMap<>(10);
	private Map<Integer, Map<String, BigDecimal>> consumeQty4BOMs = new HashMap<>(10);
	
	//来自于内部匹配需求的配额，包含 真实与虚拟的部分
	private Map<Integer, Map<String, BigDecimal>> consumeQty4DepSupplys = new HashMap<>(10);
	private Map<Integer, Map<String, Long>> requireDates = new HashMap<>(10);
	
	private Stack<Integer> snapshots = new Stack<>();
	//参数在前，操作类型在后
	private List<Object> actions = new LinkedList<>();
	
	public CPSSupplyStatNode(Integer supplyRowIdx) {
		this.supplyRowIdx = supplyRowIdx;
	}

	public Integer getSupplyRowIdx() {
		return supplyRowIdx;
	}

	public BigDecimal getMaxQty() {
		return maxQty;
	}

	public void setMaxQty(BigDecimal maxQty) {
		this.maxQty = maxQty;
	}

	public BigDecimal getFinishQty() {
		return finishQty;
	}

	public void setFinishQty(BigDecimal finishQty) {
		this.finishQty = finishQty;
	}
	
	
	public BigDecimal getCompleteQty() {
		return completeQty;
	}

	public void setCompleteQty(BigDecimal completeQty) {
		this.completeQty = completeQty;
	}

	public BigDecimal getConsumeQty4Dep() {
		return consumeQty4Dep;
	}

	public void setConsumeQty4Dep(int reqRowIdx, int level, BigDecimal consumeQty4Dep, String path) {
		if(consumeQty4Dep.compareTo(BigDecimal.ZERO) <= 0)
			return;
		this.consumeQty4Dep = this.consumeQty4Dep.add(consumeQty4Dep);
		addAction(ActionType.addQty4Dep, consumeQty4Deps, reqRowIdx, level, consumeQty4Dep, path);
	}
	
	public BigDecimal getConsumeQty4BOM() {
		return consumeQty4BOM;
	}

	public void setConsumeQty4BOM(int reqRowIdx, int level, BigDecimal consumeQty4BOM, String path) {
		if(consumeQty4BOM.compareTo(BigDecimal.ZERO) <= 0)
			return;
		this.consumeQty4BOM = this.consumeQty4BOM.add(consumeQty4BOM);
		addAction(ActionType.addQty4BOM, consumeQty4BOMs, reqRowIdx, level, consumeQty4BOM, path);
	}

	public BigDecimal getConsumeQty4DepSupply() {
		return consumeQty4DepSupply;
	}
	
	public BigDecimal getVirtualConsumeQty4DepSupply() {
		return virtualConsumeQty4DepSupply;
	}
	
	public void setConsumeQty4DepSupply(int reqRowIdx, int level, BigDecimal consumeQty4DepSupply, Long requireDate, String path) {
		setConsumeQty4DepSupply(reqRowIdx, level, consumeQty4DepSupply, requireDate, path, false);
	}
	
	public void setConsumeQty4DepSupply(int reqRowIdx, int level, BigDecimal consumeQty4DepSupply, Long requireDate, String path, boolean isVirtual) {
		if(consumeQty4DepSupply.compareTo(BigDecimal.ZERO) <= 0)
			return;
		this.consumeQty4DepSupply = this.consumeQty4DepSupply.add(consumeQty4DepSupply);
		addAction(ActionType.addQty4DepSupply, consumeQty4DepSupplys, reqRowIdx, level, consumeQty4DepSupply, requireDate, path, isVirtual);
		if(isVirtual)
			virtualConsumeQty4DepSupply = virtualConsumeQty4DepSupply.add(consumeQty4DepSupply);
	}

	public void doSnap(List<CPSSupplyStatNode> records) {
		snapshots.push(actions.size());
		records.add(this);
	}
	public void doRollback() {
		if(snapshots.isEmpty())
			return;
		Integer size = snapshots.pop();
		ActionType action;
		for(int i = actions.size() - 1; i > size; i -= action.getArgCount()) {
			action = consumeParam(actions, i);
			switch(action) {
			case addQty4BOM:
				consumeQty4BOM = consumeQty4BOM.subtract(removeQtyImpl(i, action.getArgCount(), 4));
				break;
			case addQty4Dep:
				consumeQty4Dep = consumeQty4Dep.subtract(removeQtyImpl(i, action.getArgCount(), 4));
				break;
			case addQty4DepSupply:
				Boolean isVirtual = (Boolean) actions.remove(i - 1);
				BigDecimal qty = removeQtyImpl(i - 1, action.getArgCount() - 1, 4);
				consumeQty4DepSupply = consumeQty4DepSupply.subtract(qty);
				if(isVirtual)
					virtualConsumeQty4DepSupply = virtualConsumeQty4DepSupply.subtract(qty);
				break;
			default:
				throw new KDBizException("no rollback handler for action: " + action.name());
			}
		}
	}
	
	public void finish() {
		snapshots.clear();
		for(int i = actions.size() - 1; i > 0;) {
			ActionType action = consumeParam(actions, i);
			switch(action) {
			case addQty4BOM:
			case addQty4Dep:
				i -= action.getArgCount();
				String path = consumeParam(actions, i + 5);
				BigDecimal qty = consumeParam(actions, i + 4);
				Integer level = consumeParam(actions, i + 3);
				Integer reqRowIdx = consumeParam(actions, i + 2);
				Map<Integer, Map<String, BigDecimal>> container = consumeParam(actions, i + 1);
				if(qty.compareTo(BigDecimal.ZERO) <= 0)//不足0表示不用补充
					continue;
				
				addQtyImpl(container, reqRowIdx, level, qty, path);
				break;
			case addQty4DepSupply:
				i -= action.getArgCount();
				Boolean isVirtual = consumeParam(actions, i + 7);
				String path2 = consumeParam(actions, i + 6);
				Long reqDate = consumeParam(actions, i + 5);
				BigDecimal qty2 = consumeParam(actions, i + 4);
				Integer level2 = consumeParam(actions, i + 3);
				Integer reqRowIdx2 = consumeParam(actions, i + 2);
				Map<Integer, Map<String, BigDecimal>> container2 = consumeParam(actions, i + 1);
				
				if(qty2.compareTo(BigDecimal.ZERO) <= 0)//不足0表示不用补充
					continue;
				
				addQtyImpl(container2, reqRowIdx2, level2, qty2, path2);
				
				if(!isVirtual && virtualConsumeQty4DepSupply.compareTo(BigDecimal.ZERO) > 0)
					virtualConsumeQty4DepSupply = virtualConsumeQty4DepSupply.subtract(qty2);
				
				String key = level2 + "\u0001" + path2;
				Map<String, Long> dates = this.requireDates.get(reqRowIdx2);
				if(dates == null) {
					this.requireDates.put(reqRowIdx2, dates = new HashMap<>(3));
				}
				dates.put(key, reqDate);
				break;
			default:
				throw new KDBizException("unknown action name: " + action.name());
			}
		}
	}

	public Long getRequireDate(int reqRowIdx, String key) {
		Map<String, Long> dates = this.requireDates.get(reqRowIdx);
		if(dates == null)
			return null;
		return dates.get(key);
	}
	
	public void visitConsume4Deps(BiConsumer<Integer, Map<String, BigDecimal>> action) {
		consumeQty4Deps.forEach(action);
	}
	public void visitConsume4BOMs(BiConsumer<Integer, Map<String, BigDecimal>> action) {
		consumeQty4BOMs.forEach(action);
	}
	public void visitConsumeQty4DepSupplys(BiConsumer<Integer, Map<String, BigDecimal>> action) {
		consumeQty4DepSupplys.forEach(action);
	}
	
	private <T> T removeQtyImpl(int i, int argCount, int retPos) {
		T ret = null;
		i -= argCount;
		for(int pos = argCount - 1; pos > 0; pos--) {
			Object p = actions.remove(i + pos);
			if(retPos == pos)
				ret = (T)p;
		}
		return ret;
	}
	private void addQtyImpl(Map<Integer, Map<String, BigDecimal>> container, int reqRowIdx, int level, BigDecimal qty, String path) {
		Map<String, BigDecimal> supplys = container.get(reqRowIdx);
		if(supplys == null) {
			supplys = new HashMap<>(10);
			container.put(reqRowIdx, supplys);
		}
		String key = level + "\u0001" + path;
		BigDecimal old = supplys.get(key);
		supplys.put(key, old == null ? qty : old.add(qty));
	}
	
	private void addAction(ActionType action, Object ... args) {
		for(int i = 0; i < args.length; i++) {
			actions.add(args[i]);//参数
		}
		actions.add(action);//修改操作
	}
	private <T> T consumeParam(List<?> actions, int pos) {
		return (T)actions.remove(pos);
	}
	
	/** The kinds of consumption that an action records, with the count of list slots (its arguments and itself). */
	private enum ActionType {
		addQty4BOM(6), addQty4Dep(6), addQty4DepSupply(8);

		private final int argCount;

		ActionType(int argCount) {
			this.argCount = argCount;
		}

		int getArgCount() {
			return argCount;
		}
	}
}
