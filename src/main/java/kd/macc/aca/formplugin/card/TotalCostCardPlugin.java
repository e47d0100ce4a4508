package kd.macc.aca.formplugin.card;

/**
 * 总成本卡片：与其他成本卡片共用基类的取数
 **/
public class TotalCostCardPlugin extends BaseCostCardPlugin {
}
