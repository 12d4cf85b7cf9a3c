// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Runs an entity's operation: the operation plug-ins that its design registers for the key add
 * validators, the records the validators pass go to the plug-ins' transaction event and then get
 * the action (save, submit, audit, unaudit, delete, enable, disable; any other key does nothing),
 * the plug-ins see the records acted on (afterExecuteOperationTransaction), and the result says
 * what happened.
 */
public class OperationServiceHelper {

    /** The option variable by which a page hands on its empty must-input fields (the message naming them). */
    public static final String MUST_INPUT = "host.mustinput";

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject record = Store.load(entityNumber, id);
            if (record != null) {
                records.add(record);
            }
        }
        return executeOperate(operationKey, entityNumber, records.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        if (type.isStored()) {
            for (DynamicObject dataEntity : dataEntities) {
                if (Store.toId(dataEntity.getPkValue()) == null) {
                    dataEntity.set("id", Store.nextId());
                }
            }
        }
        // Of the plug-in events, only onAddValidators, beginOperationTransaction and
        // afterExecuteOperationTransaction are raised here, whereas the platform also raises
        // onPreparePropertys, beforeExecuteOperationTransaction and endOperationTransaction.
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String pluginClass : type.getOperationPlugins(operationKey)) {
            AbstractOperationServicePlugIn plugin = Host.instantiate(pluginClass);
            plugin.setOperateKey(operationKey);
            plugin.setOption(operateOption);
            plugin.setOperationResult(result);
            plugin.onAddValidators(args);
            plugins.add(plugin);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        Set<Object> failed = new HashSet<>();
        String mustInput = operateOption.getVariableValue(MUST_INPUT);
        for (int i = 0; mustInput != null && i < dataEntities.length; i++) {
            result.addErrorInfo(new OperateErrorInfo(mustInput, "Error", dataEntities[i].getPkValue()));
            failed.add(String.valueOf(dataEntities[i].getPkValue()));
        }
        // the platform requires a saved or submitted record's main organisation (the design's "mainOrg")
        String mainOrg = type.getDesign().getString("mainOrg");
        for (int i = 0; mainOrg != null && ("save".equals(operationKey) || "submit".equals(operationKey)) && i < dataEntities.length; i++) {
            if (dataEntities[i].get(mainOrg) == null) {
                result.addErrorInfo(new OperateErrorInfo("请填写“" + type.getProperty(mainOrg).getDisplayName().getLocaleValue() + "”。", "Error", dataEntities[i].getPkValue()));
                failed.add(String.valueOf(dataEntities[i].getPkValue()));
            }
        }
        for (AbstractValidator validator : args.getValidators()) {
            validator.setDataEntities(extended);
            validator.setEntityKey(entityNumber);
            validator.setOperateKey(operationKey);
            validator.setOption(operateOption);
            validator.validate();
            for (OperateErrorInfo error : validator.getErrorInfos()) {
                result.addErrorInfo(error);
                failed.add(String.valueOf(error.getPkValue()));
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            if (!failed.contains(String.valueOf(dataEntity.getPkValue()))) {
                passed.add(dataEntity);
            }
        }
        // No database transaction wraps these steps, so nothing is rolled back when a later step
        // throws, unlike the platform, which runs this part inside a transaction.
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, passed.toArray(new DynamicObject[0]));
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beginOperationTransaction(begin);
        }
        List<Object> done = new ArrayList<>();
        for (DynamicObject dataEntity : passed) {
            act(type, operationKey, dataEntity);
            done.add(dataEntity.getPkValue());
        }
        AfterOperationArgs after = new AfterOperationArgs(operationKey, passed.toArray(new DynamicObject[0]));
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(after);
        }
        result.setSuccessPkIds(done);
        result.setSuccess(failed.isEmpty());
        return result;
    }

    private static void act(MainEntityType type, String operationKey, DynamicObject dataEntity) {
        if (!type.isStored()) {
            return;
        }
        boolean bill = "bill".equals(type.getKind());
        switch (operationKey) {
            case "save":
                Store.save(dataEntity);
                break;
            case "submit":
                dataEntity.set(bill ? "billstatus" : "status", "B");
                Store.save(dataEntity);
                break;
            // Audit sets status C without checking that the record was submitted, whereas the
            // platform's audit rejects records that are not in the submitted state.
            case "audit":
                dataEntity.set(bill ? "billstatus" : "status", "C");
                Store.save(dataEntity);
                break;
            case "unaudit":
                dataEntity.set(bill ? "billstatus" : "status", "A");
                Store.save(dataEntity);
                break;
            case "enable":
            case "disable":
                if (dataEntity.containsProperty("enable")) {
                    dataEntity.set("enable", "enable".equals(operationKey) ? "1" : "0");
                    Store.save(dataEntity);
                    if ("disable".equals(operationKey) && "treebasedata".equals(type.getKind())) {
                        // Disabling a tree node disables its whole subtree.
                        for (DynamicObject child : Query.records(type.getName(), new QFilter[]{new QFilter("parent", "=", dataEntity.getPkValue())})) {
                            act(type, operationKey, child);
                        }
                    }
                }
                break;
            case "delete":
                Store.delete(type.getName(), dataEntity.getPkValue());
                break;
            // Any other key changes nothing here, whereas the platform runs the operation that the
            // entity's design defines for that key.
            default:
                break;
        }
    }
}
