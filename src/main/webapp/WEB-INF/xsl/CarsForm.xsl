<?xml version="1.0" encoding="UTF-8"?>
<!-- The live list of cars (CarsStore.FormXML): a table sorted by the column "order" (RETURN=50+n sorts by column n,
	RETURN=9 closes). CarsReport and ControlsForm show the same list. A car has only the fields it has a value for:
	the columns are every field name met, each cell is the car's field of its column's name. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="Default.xsl"/>
	<xsl:key name="col" match="cars/car/*" use="name()"/>

	<xsl:template match="*" mode="body">
		<xsl:variable name="cols" select="cars/car/*[generate-id() = generate-id(key('col', name())[1])]"/>
		<xsl:variable name="order" select="name($cols[number(current()/order) + 1])"/>
		<table border="1" id="cars">
			<tr><xsl:for-each select="$cols">
				<th><a href="{/*/url}?REQUEST={/*/request}&amp;RETURN={49 + position()}"><xsl:value-of select="name()"/></a></th>
			</xsl:for-each></tr>
			<xsl:for-each select="cars/car">
				<xsl:sort select="*[name() = $order]"/>
				<xsl:variable name="car" select="."/>
				<tr><xsl:for-each select="$cols"><td><xsl:value-of select="$car/*[name() = name(current())]"/></td></xsl:for-each></tr>
			</xsl:for-each>
		</table>
		<a href="{url}?REQUEST={request}&amp;RETURN=9">Sulge</a>
	</xsl:template>
</xsl:stylesheet>
