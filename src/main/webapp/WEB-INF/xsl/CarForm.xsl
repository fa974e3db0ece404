<?xml version="1.0" encoding="UTF-8"?>
<!-- A car (Car.getFormXML): the list of cars, and for an admin the fields and control codes of Car.ctrlFormXML. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="Default.xsl"/>

	<xsl:template match="*" mode="body">
		<ul id="cars">
			<xsl:for-each select="DataObjects/option">
				<li><a href="{/*/url}?REQUEST=CarForm&amp;id={@value}"><xsl:if test="@selected"><xsl:attribute name="class">selected</xsl:attribute></xsl:if><xsl:value-of select="."/></a></li>
			</xsl:for-each>
		</ul>
		<xsl:if test="edit = 'true' and new = 'true'"><a href="{url}?REQUEST=CarForm&amp;id=0">Uus auto</a></xsl:if>
		<form method="post" action="{url}">
			<input type="hidden" name="REQUEST" value="CarForm"/>
			<input type="hidden" name="id" value="{data/id}"/>
			<xsl:for-each select="data/name | data/data | data/uid | data/imei | data/debug">
				<label><xsl:value-of select="name()"/>
					<input type="text" name="ID_{translate(name(), 'abcdefghijklmnopqrstuvwxyz', 'ABCDEFGHIJKLMNOPQRSTUVWXYZ')}" value="{.}">
						<xsl:if test="/*/edit != 'true'"><xsl:attribute name="disabled">disabled</xsl:attribute></xsl:if>
					</input></label><br/>
			</xsl:for-each>
			<xsl:if test="edit = 'true'"><button type="submit" name="ID_RETURN" value="1">Salvesta</button></xsl:if>
			<button type="submit" name="ID_RETURN" value="12">Kaardil</button>
			<button type="submit" name="ID_RETURN" value="11">Paanika l&#245;pp</button>
			<button type="submit" name="ID_RETURN" value="9">Sulge</button>
		</form>
	</xsl:template>
</xsl:stylesheet>
