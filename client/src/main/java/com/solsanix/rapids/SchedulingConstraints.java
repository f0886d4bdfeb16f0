/*
 * Describes a job's resource requirements as a JAXB-bound XML document and converts them into the
 * client's TaskSpec form. The memory, disk and node fields sit directly on the root, while CPU,
 * cluster, connection, operating system and external package details sit in nested static classes
 * that map to child elements. After unmarshalling, or after filling it through the setters, a
 * caller invokes toTaskSpecSchedulingConstraints to build the TaskSpec counterpart. Every optional
 * section may be absent (null), and the conversion skips absent sections instead of failing.
 */
package com.solsanix.rapids;

import com.solsanix.client.TaskSpec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With XmlAccessType.NONE, JAXB binds only the annotated getters (each paired with its setter), so
 * unannotated fields and methods never appear in the XML.
 */
@XmlRootElement(name = "schedulingConstraints")
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class SchedulingConstraints
{
    /**
     * Builds a new TaskSpec object on each call by copying field values, so later edits to this
     * object do not change a result already returned. Memory and disk are copied even when null.
     * Each nested section is copied only if present. If present, all of its values are copied,
     * including null ones: a cpu element with only cores set to 4 yields CPU cores 4, while CPU
     * type and CPU speed are set to null.
     */
    public synchronized TaskSpec.SchedulingConstraints toTaskSpecSchedulingConstraints()
    {
        TaskSpec.SchedulingConstraints result = new TaskSpec.SchedulingConstraints();
        result.setMemory(memory);
        result.setDisk(disk);
        // The lock held here covers only this object; the nested getters take each nested object's
        // own lock.
        if (cpu != null)
        {
            result.setCPUType(cpu.getType());
            result.setCPUCores(cpu.getCores());
            result.setCPUSpeed(cpu.getSpeed());
        }
        if (cluster != null)
        {
            result.setClusterNodes(cluster.getNodes());
            result.setClusterInterconnectSpeed(cluster.getInterconnectSpeed());
        }
        if (connection != null)
            result.setConnectionSpeed(connection.getSpeed());
        if (operatingSystem != null)
        {
            result.setOSName(operatingSystem.getName());
            result.setOSVersion(operatingSystem.getVersion());
        }
        // Requires nodeGroups to be non-null; with the default empty set, no node groups are
        // added.
        for (String group : nodeGroups)
            result.addNodeGroup(group);
        if (nodeId != null)
            result.setNodeId(nodeId);
        if (externalPackages != null)
        {
            // Each package becomes a new TaskSpec.ExternalPackage built from its name and version,
            // kept in list order.
            for (SchedulingConstraints.ExternalPackage externalPackage : externalPackages.getExternalPackages())
                result.addExternalPackage(new TaskSpec.ExternalPackage(externalPackage.getName(), externalPackage.getVersion()));
        }
        return result;
    }

    @XmlElement(name = "memory")
    public synchronized Double getMemory() { return memory; }
    public synchronized void setMemory(Double value) { memory = value; }

    @XmlElement(name = "disk")
    public synchronized Double getDisk() { return disk; }
    public synchronized void setDisk(Double value) { disk = value; }

    /**
     * The wrapper produces the form <nodeGroups><nodeGroup>a</nodeGroup>...</nodeGroups>, and the
     * set removes duplicate group names on unmarshalling.
     */
    @XmlElementWrapper(name = "nodeGroups")
    @XmlElement(name = "nodeGroup")
    protected Set<String> getNodeGroups()
    {
        return this.nodeGroups;
    }

    protected void setNodeGroups(Set<String> nodeGroups)
    {
        this.nodeGroups = nodeGroups;
    }

    @XmlElement(name = "nodeId")
    protected String getNodeId()
    {
        return nodeId;
    }

    protected void setNodeId(String nodeId)
    {
        this.nodeId = nodeId;
    }

    @XmlElement(name = "cpu")
    public synchronized CPU getCPU() { return cpu; }
    public synchronized void setCPU(CPU value) { this.cpu = value; }

    @XmlElement(name = "cluster")
    public synchronized Cluster getCluster() { return cluster; }
    public synchronized void setCluster(Cluster value) { this.cluster = value; }

    @XmlElement(name = "connection")
    public synchronized Connection getConnection() { return connection; }
    public synchronized void setConnection(Connection value) { this.connection = value; }

    /**
     * The operating system reuses the ExternalPackage type, so it maps to name and version child
     * elements.
     */
    @XmlElement(name = "operatingSystem")
    public synchronized ExternalPackage getOperatingSystem() { return operatingSystem; }
    public synchronized void setOperatingSystem(ExternalPackage value) { this.operatingSystem = value; }

    @XmlElement(name = "externalPackages")
    public synchronized ExternalPackageList getExternalPackages() { return externalPackages; }
    public synchronized void setExternalPackages(ExternalPackageList value) { this.externalPackages = value; }

    private Double memory;
    private Double disk;
    private CPU cpu;

    /**
     * Starts as an empty set so that the conversion loop works when the XML has no nodeGroups
     * element.
     */
    private Set<String> nodeGroups = new HashSet<String>();
    
    private String nodeId;        
    
    private Cluster cluster;
        
    private Connection connection;
    
    private ExternalPackage operatingSystem;
    
    private ExternalPackageList externalPackages;

    /**
     * propOrder fixes the element order to name, then version. Only the name element is marked as
     * required.
     */
    @XmlType(name = "", propOrder = {
        "name",
        "version"
    })
    public static class ExternalPackage
    {

        @XmlElement(name = "name", required = true)
        public synchronized String getName() { return name; }
        public synchronized void setName(String value) { this.name = value; }

        @XmlElement(name = "version")
        public synchronized String getVersion() { return version; }
        public synchronized void setVersion(String value) { this.version = value; }

        private String name;
        private String version;

    }

    @XmlType(name = "")
    public static class CPU
    {
        @XmlElement(name = "type")
        public synchronized String getType() { return type; }
        public synchronized void setType(String value) { this.type = value; }

        @XmlElement(name = "speed")
        public synchronized Double getSpeed() { return speed; }
        public synchronized void setSpeed(Double value) { this.speed = value; }

        @XmlElement(name = "cores")
        public synchronized Integer getCores() { return cores; }
        public synchronized void setCores(Integer value) { this.cores = value; }

        private String type;
        private Double speed;
        private Integer cores;
    }

    @XmlType(name = "")
    public static class Cluster
    {
        @XmlElement(name = "nodes")
        public synchronized Integer getNodes() { return nodes; }
        public synchronized void setNodes(Integer value) { this.nodes = value; }

        @XmlElement(name = "interconnectSpeed")
        public synchronized Double getInterconnectSpeed() { return interconnectSpeed; }
        public synchronized void setInterconnectSpeed(Double value) { this.interconnectSpeed = value; }

        private Integer nodes;
        private Double interconnectSpeed;
    }

    @XmlType(name = "")
    public static class Connection
    {
        @XmlElement(name = "speed")
        public synchronized Double getSpeed() { return speed; }
        public synchronized void setSpeed(Double value) { this.speed = value; }

        private Double speed;
    }


    @XmlType(name = "")
    public static class ExternalPackageList
    {
        /**
         * There is no setter, so JAXB fills the list returned by this getter; this is why the list
         * is created when the object is constructed.
         */
        @XmlElement(name = "externalPackage")
        public List<SchedulingConstraints.ExternalPackage> getExternalPackages()
        {
            return this.externalPackages;
        }

        private List<SchedulingConstraints.ExternalPackage> externalPackages = new ArrayList<SchedulingConstraints.ExternalPackage>();

    }

    @XmlType(name = "")
    public static class NodeGroup
    {

        @XmlElement(name = "nodeGroup")
        public String getNodeGroup() { return nodeGroup; }
        public void setNodeGroup(String nodeGroup) { this.nodeGroup = nodeGroup; }

        private String nodeGroup;
    }
}
